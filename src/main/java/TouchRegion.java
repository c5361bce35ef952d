/*
 * A Region subclass that holds the GameCanvas. Both paint and handlePointer pass the given
 * coordinates to handleTouch.
 */
import javax.microedition.lcdui.Graphics;

import engine.core.Region;

public class TouchRegion
        extends Region
{
    GameCanvas game;
    //--------------------------------------------------------------------------
    public TouchRegion( int x, int y, int w, int h, GameCanvas game )
    {
        super( x, y, w, h );
        this.game = game;
    }
    
    public void reset()
    {
        // After reset the game reference is null, and release from Region is called.
        game = null;
        release();
    }

    public void paint( Graphics g, int xFromParent, int yFromParent )
    {
        byte zone = zoneAt(xFromParent, yFromParent);
        // Because paint calls handleTouch as well, touch handling runs on every paint with that
        // paint's coordinates.
        handleTouch(xFromParent, yFromParent);

        switch (zone)
        {   

        }
    }
    //--------------------------------------------------------------------------
    public void handlePointer( Graphics g, int xFromParent, int yFromParent )
    {
        byte zone = zoneAt(xFromParent, yFromParent);
        handleTouch(xFromParent, yFromParent);

        switch (zone)
        {   

        }
    }
}
