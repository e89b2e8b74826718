package com.qualevel.auth.migration;

/**
 * Detector especializado para nLogin.
 */
public class NLoginDetector extends DatabaseDetector {
    
    public NLoginDetector() {
        // Matches nlogin folders exactly, or by name containment.
        super("nLogin", "nlogin");
    }
}
