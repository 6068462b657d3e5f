/*
 * Shows one image on a canvas and lets the user scroll it by an eighth of the screen per key and
 * step through fixed zoom percentages. setImage stores the source, fits an image that is too wide
 * to the screen width, and resets the position. zoom builds a scaled copy by nearest-neighbour
 * sampling, either from the pixel array or by clipped drawing, depending on the device profile.
 * paint draws the scaled copy if there is one, else the source, at the current offsets. Offsets
 * start at zero and only go negative, so scrolling moves the image left or up under a fixed view.
 */
package unnamed;

import PhoneClient.PhoneMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a .png image.
 */
public class ImageViewer extends TextCanvas {

  // State variables
  public Image sourceImage, scaledImage;
  /**
   * imageWidth and imageHeight are the size of whatever is drawn, scaled copy or source, and set
   * the scroll limits. offsetX and offsetY are where its top-left corner is painted.
   */
  public int imageWidth, imageHeight, viewWidth, viewHeight, stepX, stepY, // Steps scrolling an eighth of the screen
      offsetX, offsetY, zoomIndex;
  /**
   * Index of the 100 percent entry in zoomLevels. zoomIndex returns here on reset, on a new image
   * and after a failed zoom.
   */
  public final int initialZoom = 2;
  public int [] zoomLevels = new int[] {25, 50, 100, 200, 400};
  public boolean scalingSupported;
  /**
   * Set just before slow scaling so the next paint shows a banner. paint clears it, so the banner
   * shows only once.
   */
  public boolean showingWait = false;
  public PhoneMIDlet midlet;

  public ImageViewer(PhoneMIDlet midlet, Image image) {
    this.midlet = midlet;
    viewWidth = midlet.screenWidth;
    // For example, a 240 pixel wide screen scrolls 30 pixels per key.
    stepX = viewWidth/8;
    viewHeight = midlet.screenHeight;
    stepY = viewHeight/8;
    // When profiles is null or contains "1.0", zoom uses scaleWithDrawImage instead of
    // scaleByPixels.
    if (midlet.profiles == null || midlet.profiles.indexOf("1.0") != -1) {
      scalingSupported = false;
    }
    else {
      scalingSupported = true;
    }
    setImage(image);
  }

  public void paint(Graphics g) {
    g.setColor(Palette.background);    
    // The clip is limited to the view before clearing, so nothing is painted outside it.
    g.setClip(0, 0, viewWidth, viewHeight);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    if (scaledImage != null) {
      g.drawImage(scaledImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
    } else if (sourceImage != null) {
      g.drawImage(sourceImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
    }
    if (showingWait) {
      showingWait = false;
      // The banner is one font line tall, along the bottom edge.
      int y = g.getFont().getHeight();
      g.setColor(Palette.color(Palette.TAN));
      g.fillRect(0, viewHeight - y, viewWidth, y);
      g.setColor(Palette.foreground);
      g.drawString("Please wait...", viewWidth/2, viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  public void keyPressed(int which) {
    handleKeyPress(this, which);
    
    // A dimension that fits inside the view starts at its limit, so it never scrolls.
    boolean maxRight = true, maxDown = true;
    
    if (imageWidth > viewWidth) {
      // The right limit is reached when the image's right edge meets the view's. With view 240,
      // image 400 and offset -160, -160 >= -160, so scrolling right stops.
      maxRight = viewWidth - imageWidth >= offsetX;
    }
    if (imageHeight > viewHeight) {
      maxDown = viewHeight - imageHeight >= offsetY;
    }
    
    int action = getGameAction(which);
    if (action == Canvas.FIRE) {
      // With fileType 3, fire acts as the next command; other types only beep.
      if (midlet.fileType == 3) {
        // Proceed past the image
        midlet.commandAction(midlet.nextCommand, this);
      }
      else {
        AppHost.playBeep();
      }
    }
    else if (action == Canvas.RIGHT) {
      // Move image to the left
      if (!maxRight) {
        offsetX -= stepX;
        repaint();
      }
      else {
        AppHost.playBeep();
      }
    }
    else if (action == Canvas.LEFT) {
      // Move image to the right
      if (offsetX < 0) {
        offsetX += stepX;
        repaint();
      }
      else {
        AppHost.playBeep();
      }
    }
    else if (action == Canvas.DOWN) {
      // Move image up
      if (!maxDown) {
        offsetY -= stepY;
        repaint();
      }
      else {
        AppHost.playBeep();
      }
    }
    else if (action == Canvas.UP) {
      // Move image down
      if (offsetY < 0) {
        offsetY += stepY;
        repaint();
      }
      else {
        AppHost.playBeep();
      }
    }
    else if (which == Canvas.KEY_POUND) {
      // Scale factor up
      if (++zoomIndex < zoomLevels.length) {
        midlet.taskQueue.write((byte) 13);
      }
      else {
        zoomIndex = zoomLevels.length - 1;
        AppHost.playBeep();
      }
    }
    else if (which == Canvas.KEY_STAR) {
      // Scale factor down
      if (--zoomIndex >= 0) {
        midlet.taskQueue.write((byte) 13);
      }
      else {
        zoomIndex = 0;
        AppHost.playBeep();
      }
    }
    else if (which == Canvas.KEY_NUM0) {
      // Reset image position and size
      zoomIndex = initialZoom;
      // Clearing the scaled copy makes paint fall back to the source at its own size; sourceImage
      // must be non-null here.
      scaledImage = null;
      offsetY = offsetX = 0;
      imageWidth = sourceImage.getWidth();
      imageHeight = sourceImage.getHeight();
      repaint();
    }
  }

  public void keyRepeated(int which) {
    super.keyRepeated(which);
    
    // Repeats are ignored while isPainting() reports true, so a held key does not pile up moves.
    if (!isPainting()) {
      keyPressed(which);
    }
  }

  public void setImage(Image image) {
    sourceImage = image;
    scaledImage = null;
    
    if (sourceImage != null) {
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      
      // Images more than 25% wider than the view are fitted to its width when pixel scaling is
      // available. For a view of 240 and an image of 480, 480 > 300, so this calls zoom(240 * 100
      // / 480) = zoom(50).
      if (scalingSupported && imageWidth > viewWidth * 5/4) {
        zoom(viewWidth * 100/ imageWidth);
      }
      else {
        repaint();
      }
      
      // The reset runs after zoom, so zoomIndex reads 100 percent even when a fit zoom was
      // applied.
      offsetY = offsetX = 0;
      zoomIndex = initialZoom;
    }
  }

  public boolean isShowing(Image image) {
    return sourceImage != null && sourceImage.equals(image);
  }

  public void paintContent(Graphics g) {
  }

  /**
   * Used when scalingSupported is false. For each target pixel the clip is one pixel, and the
   * source is drawn shifted so that source pixel (x0, y0) lands on it. The mutable result is
   * converted to an immutable image.
   */
  private Image scaleWithDrawImage(int percent) {
    /* Scale by drawing the source one clipped pixel at a time */
    int width = sourceImage.getWidth();
    int height = sourceImage.getHeight();
    int scaledWidth = width * percent/100, scaledHeight = height * percent/100;
    
    Image targetImage = Image.createImage(scaledWidth, scaledHeight);
    Graphics g = targetImage.getGraphics();
    
    int clipSize = 1;
    int j, i, y0, x0;
    for (j = 0; j < scaledHeight; j+= clipSize) {
      // Source row for target row j: at 200 percent j = 5 reads row 2, and at 50 percent it reads
      // row 10.
      y0 = j * 100/ percent;
      for (i = 0; i < scaledWidth; i+= clipSize) {
        g.setClip(i, j, clipSize, clipSize);
        x0 = i * 100/ percent;
        g.drawImage(sourceImage, i - x0, j - y0, Graphics.TOP | Graphics.LEFT);
      }
    }
    return Image.createImage(targetImage);
  }

  /**
   * Same nearest-neighbour mapping over ARGB int arrays: target (i, j) copies source
   * (i*100/percent, j*100/percent). Both full arrays are held at once, which is where the
   * OutOfMemoryError caught in zoom can arise. The result is built with alpha processing off.
   */
  private Image scaleByPixels(int percent) {
  /* Scale by manipulating pixels one by one */
    int width = sourceImage.getWidth();
    int height = sourceImage.getHeight();
    int scaledWidth = width * percent/100, scaledHeight = height * percent/100;
    int [] targetData = new int[scaledWidth * scaledHeight];
    int [] rgbData = new int[width * height];
    sourceImage.getRGB(rgbData, 0, width, 0, 0, width, height);
    
    int j, i, x0, y0;
    for (j = 0; j < scaledHeight; j++) {
      y0 = j * 100/ percent;
      for (i = 0; i < scaledWidth; i++) {
        x0 = i * 100/ percent;
        targetData[i + j * scaledWidth] = rgbData[x0 + y0 * width];
      }
    }

    return Image.createRGBImage(targetData, scaledWidth, scaledHeight, false);
  }

  public void zoom(int amount) {
    if (sourceImage == null) {
      return;
    }
    
    // A negative amount means the level at zoomIndex.
    if (amount < 0) {
      amount = zoomLevels[zoomIndex];
    }
    
    if (amount != 100) {
      // The banner is painted and flushed with serviceRepaints before scaling starts, because this
      // call keeps the thread until scaling is done.
      showingWait = true;
      repaint();
      serviceRepaints();
      
      // Dropping the old scaled copy first lets it be collected before the new one is allocated.
      scaledImage = null;

      try {
        if (scalingSupported) {
          scaledImage = scaleByPixels(amount);
        }
        else {
          scaledImage = scaleWithDrawImage(amount);
        }
      }
      catch (OutOfMemoryError e) {
        // On failure the source image is shown, at the initial zoom.
        midlet.pushScreen(this);
        midlet.showAlert("Low memory", "Not enough memory to zoom your image any larger.", AlertType.WARNING);
        zoomIndex = initialZoom;
        scaledImage = sourceImage;
      }
    }
    else {
      scaledImage = sourceImage;
    }
    
    // Scroll limits follow the new size, and offsets go back to the top-left.
    if (scaledImage != null) {
      imageWidth = scaledImage.getWidth();
      imageHeight = scaledImage.getHeight();
    }
    
    offsetY = offsetX = 0;
    showingWait = false;
    repaint();
  }
  
}
