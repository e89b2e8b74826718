/*
 * Runs the shared database detection over folders matching loginsecurity, reported as
 * LoginSecurity.
 */
package com.qualevel.auth.migration;

/**
 * Detector especializado para LoginSecurity.
 */
public class LoginSecurityDetector extends DatabaseDetector {
    
    public LoginSecurityDetector() {
        super("LoginSecurity", "loginsecurity");
    }
}
