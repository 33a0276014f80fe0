/*
 * Tests logging in through the login form and what that leaves behind. It covers the ticket stored
 * in the settings, the welcome screen, a stored login reused by a restarted phone, and the
 * messages for a wrong password or an unreachable server.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import hubserver.HubServer;
import unnamed.HubScreen;

/**
 * Login against the server stand-in: the ticket, the welcome screen, a password with '&', '=',
 * '+' and '%', a wrong password, a stored login and an unreachable server.
 */
public class LoginTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /**
     * The name is typed as Bob. The ticket is bob's and the user name kept after the restart is
     * lowercase, while the welcome text keeps the typed case.
     */
    @Test
    public void loginStoresTheTicketAndShowsTheWelcomeScreen() throws Exception
    {
        HubServer server = Phone.startServer();
        phone = Phone.start(true);
        phone.login("Bob", "secret");
        assertEquals(HubServer.ticket("bob"), phone.app.settings.getValue("Ticket"));
        assertEquals("Welcome, Bob", phone.app.welcomeText);
        assertSame(phone.app.hubScreen, phone.current());
        assertEquals(4, phone.app.hubScreen.mode);
        assertTrue(server.log.contains("buddyList"));
        // noticeText is private in HubScreen, so it is read by reflection; it must still be null
        // after the first poll.
        Field notice = HubScreen.class.getDeclaredField("noticeText");
        notice.setAccessible(true);
        assertNull("the first poll's notice", notice.get(phone.app.hubScreen));
        phone.stop();
        // start(false) keeps the record stores, so the restarted MIDlet goes straight to the
        // welcome screen, mode 4, with the stored user.
        phone = Phone.start(false);
        assertSame(phone.app.hubScreen, phone.current());
        assertEquals(4, phone.app.hubScreen.mode);
        assertEquals("bob", phone.app.userName);
    }

    @Test
    public void aPasswordWithTheFormsOwnCharactersLogsIn() throws Exception
    {
        HubServer server = Phone.startServer();
        // The password holds '&', '=', '+' and '%', which carry meaning in form encoding. Getting
        // bob's ticket shows they reach the server as typed.
        server.users.get("bob").password = "p&ss=1+2%";
        phone = Phone.start(true);
        phone.login("bob", "p&ss=1+2%");
        assertEquals(HubServer.ticket("bob"), phone.app.settings.getValue("Ticket"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception
    {
        Phone.startServer();
        phone = Phone.start(true);
        phone.type("User name", "bob");
        phone.type("User password", "wrong");
        // Unlike login(), the test clicks Login itself and waits for an alert instead of the
        // success status.
        phone.click("Login");
        phone.await("the alert", () -> phone.alert() != null);
        assertEquals("Your login failed. Please make sure that your user name and password are correct and try again.", phone.alert());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception
    {
        // Starting and then stopping the server leaves nothing listening at the address the app is
        // given.
        Phone.startServer().stop();
        phone = Phone.start(true);
        phone.type("User name", "bob");
        phone.type("User password", "secret");
        phone.click("Login");
        // a refused connection can fail before the login shows the hub screen, which then hides
        // the alert: the status says it then
        phone.await("the message", () -> phone.alert() != null || phone.status() != null);
        String message = phone.alert() != null ? phone.alert() : phone.status();
        assertTrue(message, message.equals("There was an error connecting to the server") || message.equals("The service is temporarily unavailable"));
        // A failed login stores no user name, so the setting stays empty.
        assertEquals("", phone.app.settings.getValue("User name"));
    }
}
