package com.dranetec.lib;

import com.dranetec.lib.models.User;
import com.dranetec.lib.models.UserParams;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Users on the stand-in, the configured user and its push token. */
public class UsersTest extends SdkTestBase {

    @Test
    public void getOrCreateUserCreatesOnceThenFindsTheSameUser() {
        User created = initializeWithUser("+919800000001");
        assertNotNull(api.user(created.getId()));
        assertEquals(created.getId(), DraneTec.getUserId());
        // Setting the user posts this install's FCM token to gcmdevices/.
        waitUntil(() -> api.received("POST gcmdevices") == 1);

        Answer again = new Answer();
        DraneTec.getOrCreateUser(new UserParams().setLookupId("+919800000001"), again);
        await(again);
        assertEquals(created.getId(), ((User) again.success.getResponseObject()).getId());
        assertEquals(1, api.received("POST users"));

        Answer user = new Answer();
        DraneTec.getUser(user);
        await(user);
        assertEquals("+919800000001", ((User) user.success.getResponseObject()).getPhone());
        // The same token is not posted twice.
        assertEquals(1, api.received("POST gcmdevices"));

        Answer updated = new Answer();
        DraneTec.updateUser(new UserParams().setName("Ravi Kumar"), updated);
        await(updated);
        assertEquals("Ravi Kumar", api.user(created.getId()).get("name").getAsString());
    }

    @Test
    public void eachNewUserGetsThePushTokenWhileAControlsFetchStillAnswers() {
        User first = initializeWithUser("+919800000011");
        waitUntil(() -> logged("Registration Token pushed to server") == 1);
        // The token cached for the first user is posted for the next.
        User second = initializeWithUser("+919800000012");
        waitUntil(() -> logged("Registration Token pushed to server") == 2);

        // A token post leaves a pending controls fetch to answer its caller.
        Answer controls = new Answer();
        DraneTec.fetchSDKControls(app, second.getId(), controls);
        DraneTec.setUserId(first.getId());
        assertNotNull(await(controls).success);
        waitUntil(() -> api.received("POST gcmdevices") == 3);
    }
}
