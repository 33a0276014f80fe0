/*
 * Shows a live camera preview on a canvas and captures a still image for the owner object. The
 * constructor adds Back and Cancel commands and calls initCamera, which realizes a capture player,
 * centers its video on the canvas, adds a Take picture command and starts the preview. The fire
 * key or that command sets snapping and calls takeSnapshot, which passes the image bytes to
 * owner.onImageReceived and returns to the hub screen. The previewing flag stops the player from
 * being started or stopped twice. The snapping flag stops captures from overlapping.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import net.valrotro.mobile.valrotro;

public final class CameraScreen extends Canvas implements CommandListener {

    private final valrotro owner;
    private Command takePictureCommand;
    private Command backCommand;
    private Command retryCommand;
    private Command cancelCommand;

    private Player player = null;
    private VideoControl videoControl = null;
    public boolean previewing = false;
    private String errorMessage = null;
    public boolean snapping = false;

    public CameraScreen(valrotro owner, String mime, int width) {
        this.owner = owner;
        // Full-screen mode is used only when the platform string contains one of two model codes,
        // which changes the canvas size that initCamera reads to center the video.
        if ((owner.platform.indexOf("C66") != -1) || (owner.platform.indexOf("S66") != -1)) {
            setFullScreenMode(true);
        }
        backCommand = new Command("Back", Command.BACK, 2);
        cancelCommand = new Command("Cancel", Command.SCREEN, 2);
        addCommand(backCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        initCamera();
    }

    /**
     * Most failures set errorMessage and then leave for the hub through showErrorAndReturn. A
     * missing VideoControl is different: it closes the player and stays on this screen, which then
     * has no Take picture command.
     */
    private void initCamera() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl == null) {
                closePlayer();
                errorMessage = "Video Control is not supported";
                owner.isFirstRun = false;
                return;
            }
            // VideoControl throws IllegalStateException on the size and location calls below until
            // initDisplayMode has run, so this call comes first.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            final int canvasWidth = getWidth();
            final int canvasHeight = getHeight();
            final int videoWidth = videoControl.getDisplayWidth();
            final int videoHeight = videoControl.getDisplayHeight();
            // For example, a 176x208 canvas and a 160x120 video give an offset of (8, 44). A video
            // larger than the canvas gives a negative offset.
            final int videoX = (canvasWidth - videoWidth) / 2;
            final int videoY = (canvasHeight - videoHeight) / 2;
            videoControl.setDisplayLocation(videoX, videoY);
            takePictureCommand = new Command("Take picture", Command.SCREEN, 0);
            addCommand(takePictureCommand);
            startPreview();
        } catch (IOException ioe) {
            errorMessage = "Camera access error";
            showErrorAndReturn();
        } catch (MediaException me) {
            owner.isFirstRun = false;
            errorMessage = "No camera available";
            showErrorAndReturn();
        } catch (SecurityException se) {
            owner.isFirstRun = false;
            errorMessage = "No access to camera";
            showErrorAndReturn();
        } catch (Exception e) {
            errorMessage = "Camera error";
            showErrorAndReturn();
        }
    }

    /**
     * Stops the preview first so that previewing is cleared. A second call does nothing because
     * player is then null.
     */
    public final void closePlayer() {
        if (player != null) {
            stopPreview();
            player.close();
            player = null;
        }
    }

    /**
     * errorMessage must be set before this is called. The method releases the camera, shows the
     * hub, drops the owner's reference to this screen, queues the message on the hub and restarts
     * the idle timer.
     */
    public final void showErrorAndReturn() {
        closePlayer();
        owner.display.setCurrent(owner.hubScreen);
        owner.cameraScreen = null;
        System.gc();
        owner.hubScreen.refresh();
        owner.hubScreen.messages.addElement(errorMessage);
        owner.startIdleTimer();
    }

    /**
     * Stays on this screen and clears snapping, so another capture can be tried.
     */
    public final void showMessage() {
        owner.showDetailsAlert(errorMessage);
        snapping = false;
    }

    public final void paint(Graphics g) {
        g.setColor(0x87D300);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
    }

    /**
     * Synchronized with stopPreview so that the flag and the player state change together.
     * previewing becomes true only after start succeeds. A failure leaves it false and shows an
     * alert.
     */
    public final synchronized void startPreview() {
        if (player != null && !previewing) {
            try {
                player.start();
                videoControl.setVisible(true);
                previewing = true;
            } catch (MediaException me) {
                errorMessage = "Camera not available";
                owner.showDetailsAlert(errorMessage);
            } catch (SecurityException se) {
                errorMessage = "Camera access not available";
                owner.showDetailsAlert(errorMessage);
            }
        }
    }

    /**
     * previewing is cleared even when stop throws, so a later startPreview tries again.
     */
    public final synchronized void stopPreview() {
        if (player != null && previewing) {
            try {
                videoControl.setVisible(false);
                player.stop();
            } catch (MediaException me) {
                errorMessage = "Cannot access camera";
                owner.showDetailsAlert(errorMessage);
            }
            previewing = false;
        }
    }

    public final void keyPressed(int keyCode) {
        if (!snapping) {
            int gameAction = getGameAction(keyCode);
            if (gameAction == FIRE) {
                snapping = true;
                takeSnapshot();
            }
        }
    }

    private void takeSnapshot() {
        if (player != null) {
            try {
                byte rawImage[] = null;
                // A 240x180 JPEG is requested only when the platform string contains one vendor
                // name. A null argument asks for the device's default snapshot format.
                if (owner.platform.indexOf("Nokia") != -1) {
                    rawImage = videoControl.getSnapshot("encoding=jpeg&width=240&height=180");
                } else {
                    rawImage = videoControl.getSnapshot(null);
                }
                owner.onImageReceived(rawImage);
                // Failures while returning to the hub are swallowed here, so the idle timer still
                // starts. One pair of model codes releases the camera and this screen. The other
                // pair only stops the preview.
                try {
                    if ((owner.platform.indexOf("K500") != -1) || (owner.platform.indexOf("W800") != -1)) {
                        stopPreview();
                        closePlayer();
                        owner.cameraScreen = null;
                    } else if ((owner.platform.indexOf("V800") != -1) || (owner.platform.indexOf("K750") != -1)) {
                        stopPreview();
                    }
                    owner.hubScreen.selectedIndex = 0;
                    owner.hubScreen.scrollOffset = 0;
                    owner.restoreLayout();
                    owner.hubScreen.refresh();
                } catch (Exception e) {
                }
                owner.startIdleTimer();
            } catch (MediaException me) {
                errorMessage = "Error during snapshot.  Please try again.";
                showErrorAndReturn();
            } catch (SecurityException se) {
                errorMessage = "Please enable camera access for Snapora and try again.";
                showMessage();
            } catch (Exception e) {
                errorMessage = "An error occurred.  Please try again.";
                showErrorAndReturn();
            }
        }
    }

    /**
     * Back and Cancel share the model-specific cleanup from takeSnapshot and then show the hub. An
     * OutOfMemoryError anywhere here is passed to owner.collectGarbage.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if (command == takePictureCommand && !snapping) {
                snapping = true;
                takeSnapshot();
            } else if (command == backCommand || command == cancelCommand) {
                if ((owner.platform.indexOf("K500") != -1) || (owner.platform.indexOf("W800") != -1)) {
                    stopPreview();
                    closePlayer();
                    owner.cameraScreen = null;
                    owner.startIdleTimer();
                } else if ((owner.platform.indexOf("V800") != -1) || (owner.platform.indexOf("K750") != -1)) {
                    stopPreview();
                }
                owner.display.setCurrent(owner.hubScreen);
                owner.hubScreen.refresh();
            } else if (command == retryCommand) {
            } else if (command == owner.exitCommand) {
                owner.showExitConfirm();
            }
        } catch (OutOfMemoryError e) {
            owner.collectGarbage();
        }
    }
}
