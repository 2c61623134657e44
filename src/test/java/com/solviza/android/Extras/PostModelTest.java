/*
 * Checks that a PostModel built from server JSON keeps its values through three round trips: its
 * own toJSONString, Gson to and from a PostModel, and Gson output read back by JSON key. A second
 * case checks that a JSON null place stays null after a round trip. The tests run under
 * Robolectric so the Android org.json classes work on the JVM.
 */
package com.solviza.android.Extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostModelTest {

    /**
     * A server-shaped post with a nested place. IsSuggested true and HasTime false check that
     * booleans survive each form.
     */
    private static final String SERVER_POST = "{\"Id\":\"31\",\"Title\":\"Sunset hike\",\"StartDateTime\":\"2026-12-18T18:00:00\","
            + "\"OwnerPersonId\":\"4\",\"OwnerFirstName\":\"Dana\",\"OwnerImageRelativeUrl\":\"/pictures/4.jpg\","
            + "\"IsSuggested\":true,\"HasTime\":false,\"PostType\":0,"
            + "\"Place\":{\"Id\":\"5\",\"ThirdPartyPlaceId\":\"tp5\",\"Name\":\"Torrey Pines\",\"StreetAddress\":\"12600 N Torrey Pines Rd\","
            + "\"City\":\"La Jolla\",\"State\":\"CA\",\"Postcode\":\"92037\",\"Country\":\"US\",\"Lat\":\"32.92\",\"Lng\":\"-117.25\"}}";

    @Test
    public void postFromServerJsonSurvivesBothHandOnForms() throws Exception {
        PostModel post = new PostModel(new JSONObject(SERVER_POST));
        assertEquals("Sunset hike", post.getTitle());
        assertTrue(post.getIsSuggested());
        assertEquals("Torrey Pines", post.getPlace().getName());

        PostModel fromJson = new PostModel(new JSONObject(post.toJSONString()));
        // The owner's relative picture path is expected back as the image URL after the JSON round
        // trip.
        assertEquals("/pictures/4.jpg", fromJson.getOwnerImageUrl());
        // Relies on PlaceModel.equals, which compares every place field through its JSON text.
        assertEquals(post.getPlace(), fromJson.getPlace());
        assertEquals("-117.25", fromJson.getPlace().getLng());
        assertEquals(false, fromJson.getHasTime());

        String gson = new Gson().toJson(post);
        PostModel fromGson = new Gson().fromJson(gson, PostModel.class);
        assertEquals(post.getPlace(), fromGson.getPlace());
        assertEquals("31", fromGson.getId());
        // the screens read the Gson form back by JSON key as well
        PostModel fromGsonKeys = new PostModel(new JSONObject(gson));
        assertEquals("92037", fromGsonKeys.getPlace().getPostcode());
        assertEquals("Sunset hike", fromGsonKeys.getTitle());
    }

    @Test
    public void postWithoutPlaceKeepsNoPlace() throws Exception {
        // An explicit JSON null for Place must give no place rather than an empty one, and
        // toJSONString must keep it absent.
        PostModel post = new PostModel(new JSONObject("{\"Id\":\"8\",\"Title\":\"Coffee\",\"Place\":null}"));
        assertNull(post.getPlace());
        assertNull(new PostModel(new JSONObject(post.toJSONString())).getPlace());
    }
}
