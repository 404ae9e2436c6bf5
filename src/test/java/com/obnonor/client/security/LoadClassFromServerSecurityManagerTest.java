package com.obnonor.client.security;

import static org.junit.Assert.fail;

import org.junit.Test;

/** The manager's checks, run against this test's own code, which the default policy grants no socket use. */
public class LoadClassFromServerSecurityManagerTest {

    @Test
    public void connectWithoutTheConnectPermissionIsRefused() {
        try {
            new LoadClassFromServerSecurityManager().checkConnect("127.0.0.1", 80);
            fail("a connect without the permission passed");
        } catch (SecurityException expected) {
        }
    }
}
