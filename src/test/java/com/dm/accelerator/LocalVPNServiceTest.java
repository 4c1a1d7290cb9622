package com.dm.accelerator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalVPNServiceTest {

    @Test
    public void isCorrectIp2AcceptsOnlyDottedQuadsUpTo255() {
        LocalVPNService service = Robolectric.buildService(LocalVPNService.class).get();
        assertTrue(service.isCorrectIp2("9.9.9.9"));
        assertTrue(service.isCorrectIp2("255.0.10.255"));
        assertFalse(service.isCorrectIp2("256.1.1.1"));
        assertFalse(service.isCorrectIp2("1.2.3"));
        assertFalse(service.isCorrectIp2("1.2.3.4.5"));
        assertFalse(service.isCorrectIp2("d.com"));
        assertFalse(service.isCorrectIp2("1234.1.1.1"));
    }
}
