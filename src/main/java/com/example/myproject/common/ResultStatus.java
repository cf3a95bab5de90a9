/*
 * Contract for result codes: each implementer supplies a numeric code and a message.
 */
package com.example.myproject.common;

public interface ResultStatus {
    int getCode();

    String getMessage();
}
