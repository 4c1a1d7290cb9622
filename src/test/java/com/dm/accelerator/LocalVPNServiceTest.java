/*
 * Checks that LocalVPNService.isCorrectIp accepts four dot-separated parts in 0–255 and rejects an
 * octet over 255, three or five parts, a host name and a four-digit octet.
 */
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
    public void isCorrectIpAcceptsOnlyDottedQuadsUpTo255() {
        // Robolectric's buildService().get() gives an instance with no lifecycle calls run, which
        // is enough for this check.
        LocalVPNService service = Robolectric.buildService(LocalVPNService.class).get();
        assertTrue(service.isCorrectIp("9.9.9.9"));
        assertTrue(service.isCorrectIp("255.0.10.255"));
        assertFalse(service.isCorrectIp("256.1.1.1"));
        assertFalse(service.isCorrectIp("1.2.3"));
        assertFalse(service.isCorrectIp("1.2.3.4.5"));
        assertFalse(service.isCorrectIp("d.com"));
        assertFalse(service.isCorrectIp("1234.1.1.1"));
    }
}
