package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The players' jobs, typed at the stand-in server's console.
 */
class PlayerJobsTest extends PluginTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(Map.of());
    }

    @Test
    void registerLogoutAndLogin() {
        register("Alice", "s3cretPass");
        assertTrue(got("Alice", "Registration successful! You are now logged in."));
        assertTrue(loggedIn("Alice"));

        run("Alice /logout");
        assertFalse(loggedIn("Alice"));
        assertTrue(got("Alice", "You have been logged out."));

        run("Alice /login s3cretPass");
        assertTrue(got("Alice", "Login successful!"));
        assertTrue(loggedIn("Alice"));
    }
}
