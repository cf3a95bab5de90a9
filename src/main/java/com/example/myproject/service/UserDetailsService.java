/*
 * Declares a class named UserDetailsService that has no fields or methods.
 */
package com.example.myproject.service;

public class UserDetailsService {


}
