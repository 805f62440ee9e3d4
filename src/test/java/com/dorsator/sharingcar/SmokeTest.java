package com.dorsator.sharingcar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
    @Test
    public void savedTokenOpensHome() throws Exception {
        loginAs("token1");
        MainActivity a = open(MainActivity.class);
        assertEquals(Main3Activity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("200", call("/user/index", "token", "token1").get("code").getAsString());
    }
}
