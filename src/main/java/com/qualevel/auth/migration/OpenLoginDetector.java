/*
 * Runs the shared database detection over plugin folders matching openlogin or opelogin.
 */
package com.qualevel.auth.migration;

/**
 * Detector especializado para OpenLogin.
 */
public class OpenLoginDetector extends DatabaseDetector {
    
    public OpenLoginDetector() {
        super("OpeNLogin", "openlogin", "opelogin");
    }
}
