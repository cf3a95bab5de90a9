/*
 * Contract for sending plain email and verification-code messages; sendEmail reports success as a
 * boolean.
 */
package com.example.myproject.service;

public interface EmailService   {

    boolean sendEmail(String to, String subject, String text);

    void sendVerificationEmail(String to, String verificationCode);
}
