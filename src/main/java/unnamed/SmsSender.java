package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender 
implements Runnable
{ 
  public String port; 
     
  public String host; 
  public String message; 
    
  public SmsSender(String port){ super(); 
    this.port = port; 
    this.host = null; 
    this.message = null; } 
   
  // sends the text on a background thread, each with its own recipient and text
  public final void send(String host, String message){ SmsSender sms = new SmsSender(port); 
    sms.host = host; 
    sms.message = message; 
    try{ new Thread(sms).start(); }catch(Exception e){e.printStackTrace();} } 
   
  public final void run(){ String connUrl = 
    "sms://"+host+":"+port; MessageConnection conn = null; 
    try{ conn = (MessageConnection) Connector.open(connUrl); 
      TextMessage tmsg = (TextMessage) 
        conn.newMessage(MessageConnection.TEXT_MESSAGE); 
      tmsg.setAddress( connUrl ); 
      tmsg.setPayloadText(message); 
      conn.send(tmsg); 
    }catch(Throwable thr){thr.printStackTrace();} 
    // Closing happens whether or not sending failed; conn is still null only if open threw.
    if(conn!=null) try { conn.close(); } catch (IOException e) { 
      e.printStackTrace(); } } 
   
}
