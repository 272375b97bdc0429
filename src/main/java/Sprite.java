/*
 * Holds a drawable object's position, size and current animation, taking the frames, map and path
 * finder from the game canvas. Each draw renders the current frame and then advances it, so the
 * animation steps once per call.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{
  public GameCanvas game;
  public FrameSet frames;
  public TileMap tileMap;
  public PathFinder pathFinder;
  public int posX, posY;
  public int width, height;
  public int animationIndex, frameIndex;
  
  public Sprite(GameCanvas gameCanvas, FrameSet frameSet, int spriteWidth, int spriteHeight)
  {
    game = gameCanvas;
    frames = frameSet;
    width = spriteWidth;
    height = spriteHeight;
    tileMap = gameCanvas.map;
    pathFinder = gameCanvas.formation;
  }
  
  public final void draw(int posX, int posY, Graphics g)
  {
    // Frames are anchored at the horizontal centre and bottom edge of the sprite's box.
    frames.draw(posX + (width >> 1), posY + height, g, animationIndex, frameIndex);
    nextFrame();
  }
  
  public final void setAnimation(int animationIndex, int frameIndex)
  {
    this.animationIndex = animationIndex;
    this.frameIndex = frameIndex;
  }
  
  public final void nextFrame()
  {
    // Wraps to 0 after the last frame of the current animation.
    frameIndex = ++frameIndex % frames.frameData[animationIndex].length;
  }
  
  public final void setPosition(int posX, int posY)
  {
    this.posX = posX;
    this.posY = posY;
  }
}
