/*
 * Shows a logo centred on a white full-screen canvas. Its own thread repaints a few times at
 * half-second intervals and then ends, and releaseLogo drops the image reference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
    public Image logo;
    public int frame;
    public Thread thread;
    public boolean running;

    public SplashCanvas()
    {
        setFullScreenMode(true);

        try
        {
            logo = Image.createImage("/logo.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        frame = 0;

        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        while (running)
        {
            frame++;

            try
            {
                // Frames 1 to 4 each paint and wait 500 ms, and the check below stops the loop
                // after frame 4, so the splash lasts about two seconds.
                if (frame <= 4)
                {
                    repaint();
                    serviceRepaints();

                    Thread.sleep(500);
                }

                if (frame > 3)
                    running = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void releaseLogo()
    {
        System.gc();
        logo = null;
    }

    public final void paint(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (logo != null)
        {
            // Anchor 3 is HCENTER | VCENTER, so the logo sits at the screen centre; if loading
            // failed, only the white fill shows.
            g.drawImage(logo, getWidth() >> 1, getHeight() >> 1, 3);
        }
    }
}
