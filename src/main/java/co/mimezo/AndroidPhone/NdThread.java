/*
 * Runs one image refresh, with argument false, on its own background thread.
 */
package co.mimezo.AndroidPhone;

class NdThread extends Thread 
{
  private NdWallPaperImage image;

  public NdThread(NdWallPaperImage img) { this.image = img; }

  public void run() {
	  image.refresh(false);
  }
}
