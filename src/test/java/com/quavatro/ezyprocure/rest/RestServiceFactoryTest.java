/*
 * Checks the wire form of a badge update, meaning the method, path, query and JSON body that reach
 * the Backend rule's server.
 */
package com.quavatro.ezyprocure.rest;

import static org.junit.Assert.assertEquals;

import com.quavatro.ezyprocure.Backend;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RestServiceFactoryTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void updateBadgeCountPutsIdAndTokenWithClearBadge() throws Exception {
        // Push id 7, clearBadge true and token token-7 go in, and the last argument is left null.
        RestServiceFactory.getInstance().updateBadgeCount(RuntimeEnvironment.getApplication(), 7, true, "token-7", null);

        RecordedRequest request = backend.server.takeRequest(10, TimeUnit.SECONDS);
        // The boolean turns into the clearBadge query parameter, and the path sits under the /api/
        // base URL that the rule sets.
        assertEquals("PUT /api/notifications/badge?clearBadge=true HTTP/1.1", request.getRequestLine());
        assertEquals("{\"deviceToken\":\"token-7\",\"id\":7}", request.getBody().snapshot().utf8());
    }
}
