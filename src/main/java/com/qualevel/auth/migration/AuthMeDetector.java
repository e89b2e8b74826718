package com.qualevel.auth.migration;

/**
 * Detector especializado para AuthMe.
 * Herda toda a funcionalidade de DatabaseDetector
 * com a pasta: authme
 */
public class AuthMeDetector extends DatabaseDetector {
    
    /**
     * Matches plugin folders named authme, or any folder whose name contains authme.
     */
    public AuthMeDetector() {
        super("AuthMe", "authme");
    }
}
