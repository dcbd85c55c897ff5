package uk.co.zalnovik.fireballUI;

/**
 * One cell of a GridBaseView3 grid: its id, its layout and its image layers. Image IDs index the
 * view's bitmap cache, and -1 means the layer is empty.
 */
public class GridSquareBase
{
	public short id;
	public short estateX, estateY;			// relative size, from the estate tables
	public short posX, posY, sizeX, sizeY;	// pixels
	public float sizeX_f, sizeY_f;
	public short extraSizeX, extraSizeY, customSizeX, customSizeY;

	public int baseImageID = -1, highlightImageID = -1, floaterImageID = -1, extraImageID = -1, overlayImageID = -1, overlay2ImageID = -1;
	public short floaterTypeID = -1;
	public short floaterShiftX, floaterShiftY;
	public int extraShiftX, extraShiftY;
	public float floaterRotation, floaterRotation_Fixed;
	public short baseAlpha = 255, floaterAlpha = 255, extraAlpha = 255, overlayAlpha = 255;
	public float scaleX = 1, scaleY = 1;

	public boolean beingAnimated, forceRenderLast, needsRendering;
	public int animShiftX, animShiftY, animStartX, animStartY, frameAnimOffset;
}
