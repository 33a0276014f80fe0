/*
 * Loads one image on a background thread, either from the hub screen's cache or over HTTP, and
 * then passes the result to one of the hub screen's display methods. The display method is chosen
 * by the reloading flag and by substrings of the image URL, some of them built from the user name.
 * The instance fields image, source, errorItem and reloading are shared between the caller and
 * that thread. fetchImage also keeps the raw bytes in hubScreen.portraitBytes or
 * client.pendingImage, and the photo branches read portraitBytes back afterwards. thumbnail is a
 * separate static helper that scales an image.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.valrotro.mobile.valrotro;

public final class ImageLoader {
	
	// Our reference to the valrotro class
	private final valrotro client;

	// Set when an image is loaded again to be shown as the current loaded image
	public boolean reloading = false;

	// Source of the image being loaded
	private String source;

	// Temporary variable to hold a download error
	private Item errorItem = null;

	private String imageUrl;
	private int imageIndex;
	private Image image;

	// Constructor for the ImageLoader class
	public ImageLoader(String source, valrotro client, int imageIndex, String imageUrl) {
		this.client = client;
		this.source = source;
		this.imageIndex = imageIndex;
		this.imageUrl = imageUrl;
	}

	// Loads the image in a background thread unless an earlier attempt has failed
	public final void load(int imageIndex) {
		if (this.errorItem == null) {
			(new Thread() {
				// The user name is copied when the thread is created, so the URL checks below use
				// the name as it was when load was called.
				public String userName = ImageLoader.this.client.userName; 

				public final void run() {
					try {
						ImageLoader.this.client.hubScreen.showStatusText("Loading Image");
						boolean isCached = false;
						if (ImageLoader.this.client.hubScreen != null) {
							isCached = ImageLoader.this.client.hubScreen.hasCachedImage(ImageLoader.this.imageUrl);
						}
						if (isCached) {
							if (ImageLoader.this.reloading) {
								ImageLoader.this.image = ImageLoader.this.client.hubScreen.resolveSource(ImageLoader.this.imageUrl);
								ImageLoader.this.client.hubScreen.loadedImage = ImageLoader.this.image;
								try {
									ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
								}
								catch(IOException e) {
									e.printStackTrace();
								}
							} else if (ImageLoader.this.imageUrl.indexOf("profile/photo_largethumb") != -1) {
								ImageLoader.this.client.hubScreen.showPhoto(null, ImageLoader.this.client.hubScreen.resolveSource(ImageLoader.this.imageUrl));
								ImageLoader.this.client.hubScreen.refresh();
								ImageLoader.this.client.hubScreen.setMode(12);
								ImageLoader.this.client.hubScreen.flush();
							} else {
								ImageLoader.this.image = ImageLoader.this.client.hubScreen.resolveSource(ImageLoader.this.imageUrl);
								try {
									ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
								}
								catch(IOException e) {
									e.printStackTrace();
								}
							}
							ImageLoader.this.client.hubScreen.setStatus(null);
							// A cache hit ends here, so none of the download result handling below
							// runs for it.
							return;
						} else {
							if (ImageLoader.this.source.indexOf(" ") != -1) {
								int colon = ImageLoader.this.source.indexOf(":", 5);
								int bracket = ImageLoader.this.source.indexOf("]");
								if (colon != -1 && bracket != -1) {
									ImageLoader.this.source = ImageLoader.this.source.substring(0, colon) + ImageLoader.this.source.substring(bracket + 1, ImageLoader.this.source.length());
								}
							}
							ImageLoader.this.image = fetchImage(ImageLoader.this.source);
						}
					} catch (IOException e) {
						// Any exception ends the attempt here, with a status message only.
						// errorItem stays unset, so a later call to load will try again.
						ImageLoader.this.client.hubScreen.setStatus("can't load image");
						return;
					} catch (Exception exception) {
						ImageLoader.this.client.hubScreen.setStatus("can't load image");
						return;
					}
					if (ImageLoader.this.image != null) {
						if (ImageLoader.this.reloading) {
							ImageLoader.this.client.hubScreen.loadedImage = ImageLoader.this.image;
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
								ImageLoader.this.client.restoreLayout();
								ImageLoader.this.client.hubScreen.flush();
							}
							catch(IOException e) {
								e.printStackTrace();
							}
						} else if (ImageLoader.this.imageUrl.indexOf(userName + "/profile/photo") != -1 && ImageLoader.this.imageUrl.indexOf("profile/photo_largethumb") == -1) {
							ImageLoader.this.client.hubScreen.showPhoto(userName, ImageLoader.this.client.hubScreen.portraitBytes);
						} else if (ImageLoader.this.imageUrl.indexOf("profile/photo_largethumb") != -1) {
							ImageLoader.this.client.hubScreen.showPhoto(ImageLoader.this.client.hubScreen.portraitBytes, null);
							ImageLoader.this.client.hubScreen.setMode(12);
						} else if (ImageLoader.this.imageUrl.indexOf(userName + "_l_image") != -1) {
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
							} catch(IOException e) {
								e.printStackTrace();
							}
						} else if (ImageLoader.this.imageUrl.indexOf(userName + "_p_image") != -1) {
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
							} catch(IOException e) {
								e.printStackTrace();
							}
						} else if (ImageLoader.this.client.hubScreen.title.equals("View/Edit")) {
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
							} catch(IOException e) {
								e.printStackTrace();
							}
						} else if (!ImageLoader.this.reloading) {
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
							} catch(IOException e) {
								e.printStackTrace();
							}
						}

						// This two-argument overload is called for every successful load, after
						// whichever branch ran above.
						ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.imageUrl, ImageLoader.this.image);
						ImageLoader.this.reloading = false;
					} else {
						// This marks the loader as failed, so no later call to load downloads
						// again.
						ImageLoader.this.errorItem = new StringItem(null, "This image could not be loaded");
						if (ImageLoader.this.imageUrl.indexOf(userName + "_l_image") != -1) {
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
							} catch(IOException e) {
								e.printStackTrace();
							}
						} else if (ImageLoader.this.imageUrl.indexOf(userName + "_p_image") != -1) {
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
							} catch(IOException e) {
								e.printStackTrace();
							}
						} else {
							try {
								ImageLoader.this.client.hubScreen.showImage(ImageLoader.this.image, false);
							} catch(IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The status is cleared after both the success path and the failure path.
					ImageLoader.this.client.hubScreen.setStatus(null);
				}
			}
			).start();
		}
	}

	// Downloads the image, reporting progress and keeping the raw bytes
	public final Image fetchImage(String url) throws IOException {
		HttpConnection httpcon = null;
		DataInputStream dis = null;
		try {
			httpcon = (HttpConnection)Connector.open(url);
			// getLength gives -1 when the server sends no length, and that case goes to the
			// read-to-end branch below.
			int contentLength = (int)httpcon.getLength();
			client.hubScreen.setProgress("Loading... image [" + imageIndex + "]");
			byte raw[];
			dis = new DataInputStream(httpcon.openInputStream());
			if (contentLength > 0) {
				raw = new byte[contentLength];
				int bytesRead = 0;
				int offset = 0;
				// The loop fills the buffer in as many reads as the stream needs. It stops when
				// the buffer is full or when read reports the end of the stream.
				do {
					bytesRead = dis.read(raw, offset, (raw.length - offset));
					offset += bytesRead;
					// Progress indicator
					int pct = (offset * 100) / contentLength;
					client.hubScreen.setProgress("Loading image " + pct + "%");
				} while ((bytesRead != -1) && (offset < raw.length));
			} else {
				// the length is not known in advance (e.g. chunked): read to the end of the stream
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte block[] = new byte[1024];
				for (int n = dis.read(block); n != -1; n = dis.read(block)) {
					bytes.write(block, 0, n);
				}
				raw = bytes.toByteArray();
			}
			// Profile photo bytes are kept for showPhoto and all other bytes go to the client.
			// Either way, the raw download outlives the decoded Image.
			if (imageUrl.indexOf("/profile/photo") != -1) {
				client.hubScreen.portraitBytes = raw;
			} else {
				client.pendingImage = raw;
			}
			// A decode failure throws out of this method, and load catches it and reports "can't
			// load image".
			Image imageFromBytes = Image.createImage(raw, 0, raw.length);
			return imageFromBytes;
		} finally {
			try {
				if (httpcon != null) {
					httpcon.close();
				}
			} catch (Exception error) {
				// Ignore any error when closing a connection
			}
			try {
				// The connection is closed before the stream, and the stream is left open on
				// platforms whose name contains "SonyEricsson".
				if ((dis != null) && (!(client.platform.indexOf("SonyEricsson") != -1))) {
					dis.close();
				}
			} catch (Exception error) {
				// Ignore any error when closing a connection
			}
		}
	}

	// Scales an image to fit within 32x32 pixels, copying one pixel at a time
	public final static Image thumbnail (Image image) {
		// Scales the image into a box of at most 32 by 32 and keeps its aspect ratio. A 64x128
		// image first gives a height of 32*128/64 = 64, which is over 32, so the height becomes 32
		// and the width becomes 32*64/128 = 16.
		int origSizeW = image.getWidth();
		int origSizeH = image.getHeight();
		int sizeW = 32;
		int sizeH;

		if ((sizeH = (32 * origSizeH) / origSizeW) > 32) {
			sizeH = 32;
			sizeW = (32 * origSizeW) / origSizeH;
		}

		Image offScreen = Image.createImage(sizeW, sizeH);
		final Graphics g = offScreen.getGraphics();

		for (int startY = 0; startY < sizeH; startY ++) {
			for (int i = 0; i < sizeW; i++) {
				// Each target pixel is clipped to 1x1, and the source is offset so that source
				// column (i*origW)/sizeW lands on column i. For example, with origW 64 and sizeW
				// 32, column 5 draws at x = 5-10 = -5, which puts source column 10 there.
				g.setClip(i, startY, 1, 1);
				g.drawImage(image, i - (i * origSizeW) / sizeW, startY - (startY * origSizeH) / sizeH, Graphics.TOP|Graphics.LEFT);
			}
		}

		// Return an immutable copy of the scaled image
		return (Image.createImage(offScreen));
	}
}
