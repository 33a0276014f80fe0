/*
 * Exercises device features through the emulator. One test takes a picture from the hub screen,
 * then posts it and saves it. The other receives a text message over SMS once the app has been
 * paused and started again. Private fields of the app are read by reflection to see whether an
 * incoming message was noticed and how many connections the app holds.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import hubserver.HubServer;
import unnamed.CameraScreen;

/**
 * The jobs that need the device stand-ins: the camera and the SMS radio with the push start.
 */
public class DeviceTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    private Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aPictureIsTakenPostedAndSaved() throws Exception
    {
        // The hub is created on the server before the phone starts, so it is in the user's hub
        // list after login.
        HubServer server = Phone.startServer();
        HubServer.Hub trip = Phone.hub("bob", "trip", "packing");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(5);
        // The first Take picture opens the camera, and Back returns to the hub screen without a
        // picture.
        phone.command("Take picture");
        assertTrue(phone.current() instanceof CameraScreen);
        phone.command("Back");
        assertSame(phone.app.hubScreen, phone.current());
        phone.command("Take picture");
        // The second Take picture is issued on the camera screen itself. It captures a picture and
        // returns to the hub screen in mode 3, with the picture held.
        phone.command("Take picture");
        assertSame(phone.app.hubScreen, phone.current());
        assertEquals(3, phone.app.hubScreen.mode);
        assertNotNull(phone.picture());

        phone.hubs();
        phone.select("bob/trip");
        phone.key(javax.microedition.lcdui.Canvas.FIRE);
        phone.await("the posts", () -> phone.app.hubScreen.mode == 10 && !phone.app.hubScreen.busy);
        phone.command("Take picture");
        phone.command("Take picture");
        // Capturing from an open hub's post list leaves the hub screen in mode 16 instead.
        assertEquals(16, phone.app.hubScreen.mode);
        phone.command("Save to my stuff");
        phone.type("Name", "beach");
        phone.command("OK");
        phone.await("the gallery", () -> "Added to my stuff".equals(phone.status()));
        // The name typed for the picture is stored in the gallery with ".jpg" appended.
        assertTrue(server.users.get("bob").gallery.containsKey("beach.jpg"));
        phone.command("Post");
        phone.await("the post", () -> "Your message has been sent ".equals(phone.status()));
        // The new post is the hub's second, at index 1, and its image field is the key into the
        // hub's images.
        byte[] image = trip.images.get(trip.posts.get(1).image);
        assertArrayEquals(server.users.get("bob").gallery.get("beach.jpg"), image);
        // Every JPEG file starts with the bytes FF D8, so the posted image is JPEG data identical
        // to the gallery copy.
        assertEquals(0xFF, image[0] & 0xFF);
        assertEquals(0xD8, image[1] & 0xFF);
    }

    @Test
    public void anIncomingTextAlertsAfterThePushStart() throws Exception
    {
        phone = Phone.start(true);
        assertTrue(phone.app.soundsEnabled);
        // Opens a sending connection to the port the app listens on and sends one text while the
        // app is running.
        MessageConnection radio = (MessageConnection) Connector.open("sms://+447900000001:16565");
        TextMessage text = (TextMessage) radio.newMessage(MessageConnection.TEXT_MESSAGE);
        text.setAddress("sms://+447900000002:16565");
        text.setPayloadText("hubmate message");
        radio.send(text);
        // Sending alone does not mark the message as received.
        assertFalse(((Boolean) field(phone.app, "messageReceived")).booleanValue());

        // Pausing and then starting the app through the emulator's MIDlet access makes it pick up
        // the waiting message. It sets messageReceived, holds one connection and leaves nothing
        // queued on the port.
        MIDletBridge.getMIDletAccess(phone.app).pauseApp();
        MIDletBridge.getMIDletAccess(phone.app).startApp();
        phone.await("the alert", () -> ((Boolean) field(phone.app, "messageReceived")).booleanValue());
        assertEquals(1, ((java.util.Vector) field(phone.app, "connections")).size());
        assertFalse(org.microemu.cldc.sms.Connection.hasMessages("sms://:16565"));

        // A second text sent now is also taken off the port, so reading goes on after the first
        // message.
        radio.send(text);
        phone.await("the next message", () -> !org.microemu.cldc.sms.Connection.hasMessages("sms://:16565"));
        radio.close();
    }
}
