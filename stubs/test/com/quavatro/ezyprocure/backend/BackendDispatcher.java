/*
 * Stand-in for the app's backend, which can't be had here: an okhttp3 mockwebserver Dispatcher
 * that does the server's work for the two endpoints that the app calls.
 * POST /api/notifications/create {deviceToken, deviceType} keeps one record per device token and
 * answers {"id": n}, ids counting from 1. PUT /api/notifications/badge?clearBadge=... {id,
 * deviceToken} answers 200 and keeps the badge state when that id is registered for that token,
 * else 404. Anything else gets 404.
 */
package com.quavatro.ezyprocure.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class BackendDispatcher extends Dispatcher {

    private final Map<String, Integer> pushIds = new HashMap<>();
    private final Map<Integer, Boolean> badgeCleared = new HashMap<>();

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String route = request.getMethod() + " " + request.getRequestUrl().encodedPath();
        if (route.equals("POST /api/notifications/create")) {
            String deviceToken = body(request).get("deviceToken").getAsString();
            int pushId = pushIds.computeIfAbsent(deviceToken, token -> pushIds.size() + 1);
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody("{\"id\": " + pushId + "}");
        }
        if (route.equals("PUT /api/notifications/badge")) {
            JsonObject badge = body(request);
            int pushId = badge.get("id").getAsInt();
            if (pushIds.getOrDefault(badge.get("deviceToken").getAsString(), 0) == pushId) {
                badgeCleared.put(pushId, Boolean.parseBoolean(request.getRequestUrl().queryParameter("clearBadge")));
                return new MockResponse();
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private static JsonObject body(RecordedRequest request) {
        // Reads a copy, so that the recorded request keeps its body.
        return JsonParser.parseString(request.getBody().snapshot().utf8()).getAsJsonObject();
    }
}
