/*
 * Plays a short splash animation and sets finished when it is over. run repaints about every 66 ms
 * until finished is set, and each paint draws one frame and then advances the frame state. Two
 * logo copies close in from the top and bottom edges while the two words part around them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas 
extends Canvas implements Runnable
{ 
  public volatile boolean finished; 
  private Font font; 
  private Image logo;    
  private int screenWidth, 
    screenHeight, m, s, 
    y, px, ox,cy, py,   
    sx, frames = 10, 
    logoWidth; 
    
  public SplashCanvas(String path) throws IOException{ 
    super(); 
    logo = Image.createImage(path); 
    logoWidth = logo.getWidth(); 
    finished = false; 
    y = 0; m = 0; 
    screenWidth = getWidth(); 
    screenHeight = getHeight(); 
    font = Font.getFont(Font.FACE_PROPORTIONAL, 
      Font.STYLE_BOLD, Font.SIZE_LARGE); 
    int valrotroWidth = font.stringWidth("valrotro "); 
    int hubWidth = font.stringWidth("hub"); 
    int spaceWidth = font.stringWidth(" "); 
    // center both words; the logos sit in the gap between them
    px = (screenWidth - valrotroWidth - hubWidth)/ 2; 
    ox = px+valrotroWidth; 
    sx = ox - spaceWidth/2; 
    cy = screenHeight / 2; 
    // Step per frame: on a 200-pixel-high screen py = 100/10 = 10, so y grows by 10 for nine
    // frames and is then snapped to cy, which absorbs integer rounding.
    py = screenHeight / 2/frames; 
  } 
    
  public final void run(){ 
    while(!finished){ 
      try{ 
        // paint sets finished on the display thread, and this loop reads it on its own thread, so
        // the field is volatile.
        Thread.sleep(66); 
      } catch (Exception e) { e.printStackTrace(); } 
      repaint(); 
    } 
  } 

  public final void paint(Graphics g){ 
    // clean the screen 
    g.setColor(0x0087D300); 
    g.fillRect(0, 0, screenWidth, screenHeight); 
    g.setColor(0x00000080); 
    g.setFont(font); 
    // now draw two logo images 
    g.drawImage(logo,sx,y,g.TOP|g.HCENTER); 
    // The second copy mirrors the first and rises from the bottom edge as y grows.
    g.drawImage(logo,sx,screenHeight-y,g.TOP|g.HCENTER); 

    g.drawString("valrotro ", px, screenHeight/2, g.TOP|g.LEFT); 
    g.drawString("hub", ox, screenHeight/2, g.TOP|g.LEFT); 
        
    // The animation advances once per actual paint, not once per sleep in run.
    m++; 

    // logos slide toward the center, the words spread apart, then settle
    if(m < frames - 1){ 
      y += py; } 
    else if(m == frames - 1){ 
      y += py; 
      px -= (10 + logoWidth / 2); 
      ox += (10 + logoWidth / 2); 
    } 
    else if(m == frames){ 
      px += 10; 
      ox -= 10; 
      y = cy;
    } 
    else { finished = true; 
    }  
  } 
}
