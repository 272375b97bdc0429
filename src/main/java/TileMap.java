/*
 * Loads a layered tile map from a little-endian binary file, then draws it and answers queries
 * about it. load reads the image names, a shared table of points, and then one header and cell
 * array for each drawn layer. Block layers store, per cell, an image ID and the point index of the
 * source tile. Object layers store an image ID plus point indices for position, source and size.
 * All further layers are folded into a 15-bit flag word kept in each cell of the flag layer
 * (specialIndex). prepareImages then loads images according to imageVersion, and every draw or
 * query decodes geometry through mapHeader into points, so all of them need a completed load.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{
    // 地图图片资源的格式
    public static final int
            IMAGES_VERSION = 0, // 只加载整张图片
            PNG_VERSION    = 1, // 整张图片并预先切割瓦片
            PIXELS_VERSION = 2; // pixel版本

    // slicedTiles[resId][cellId] : resId号图片上的cellId号tile
    private Image[][]       slicedTiles;

    // tileImages[i] : 第i个图片
    private Image[]         tileImages;

    // cellData[mapId][1] : 该图层的数据
    // 块层每个格子 : {图片ID, 源坐标索引}, 标志图层每个格子再加一个属性标签
    // 对象层每个对象 : {图片ID, 位置索引, 源坐标索引, 宽高索引}
    // (索引均为points[]中的索引)
    private short[][][]     cellData;

    // 存放所有地图格子需要的点坐标:
    private short[][]       points;

    // mapHeader[mapId][0] : 类型, 1 为块层, 2 为对象层
    // 块层 : [1] 原点, [2] 格子宽高, [3] 行列数
    // 对象层 : [1] 原点, [2] 宽高
    // (均为points[]中的索引)
    private short[][]       mapHeader;

    // 图片资源的路径
    private String[]       imagesRec;

    /**
     * Kept in a field so that the IOException handler in load can close it.
     */
    private DataInputStream reader;

    // 游戏地图的图片格式, IMAGES, PNG或PIXELS.
    private byte           imageVersion;

    // 属性标签图层的ID
    public int specialIndex;

    /**
     * Set from the flag layer's cell size only during PNG_VERSION loading; drawCell divides by
     * these values.
     */
    private short           cellWidth, 
                            cellHeight;

    /**
     * layerCount counts every layer in the file; the first mapLayerCount layers are drawn, and the
     * rest become flag bits.
     */
    private int             layerCount,
                            mapLayerCount;

    /**
     * Per-tile table filled by loadGridInfo; getGridInfo throws until that has run.
     */
    private short[][]          gridInfo;

    public TileMap(byte version)
    {
        // Only the image format is stored here; nothing is read until load.
        imageVersion = version;
    }

    /**
     * 释放地图资源
     */
    public final void releaseResources()
    {
        // Methods that read mapHeader or points throw after this until load runs again.
        tileImages   = null;
        points       = null;
        cellData     = null;
        mapHeader    = null;
        slicedTiles = null;
        imagesRec     = null;
        System.gc();
    }

    /**
     * @param file
     *            地图文件路径
     * @param layer
     *            该地图有几个图层次
     * @param map
     *            地图上的瓦片图层次
     * @param flagsMapId
     *            地图上瓦片属性图层ID(将flags当做第几号图层处理)
     */
    public final void load(String file, final int layer, final int map, final int flagsMapId)
    {
        try
        {
            // At most 15 extra layers are accepted because each one becomes one bit (0-14) of a
            // short flag word. The flag layer must be one of the drawn layers. Bad arguments abort
            // before any field changes.
            if ((layer - map) > 15 || flagsMapId >= map || layer < 0 || map < 0 || flagsMapId < 0) throw new IllegalArgumentException();
            this.specialIndex = flagsMapId;

            // 设置Layers数总数
            layerCount = layer;
            // 设置Map层数
            mapLayerCount = map;

            // Multi-byte values below are read as little-endian shorts through GameUtils.
            reader = new DataInputStream(getClass().getResourceAsStream(file));

            // 跳过前10个字节
            reader.skipBytes(10);
            // 图片资源的个数
            final short imageCount = GameUtils.readByteAsShort(reader);
            imagesRec = new String[imageCount];

            // Each name record holds one skipped byte, a one-byte length, six skipped bytes, then
            // that many characters.
            for (int i = 0; i < imageCount; i++)
            {
                String tempName = "";
                reader.skipBytes(1); // 跳过一个字节

                // 每个资源文件的字符数
                final short length = GameUtils.readByteAsShort(reader);

                reader.skipBytes(6); // 跳过六个字节

                for (int j = 0; j < length; j++)
                {
                    // Each name character is stored as a little-endian 16-bit code unit.
                    tempName += (char) GameUtils.readLittleEndianShort(reader);
                }

                // The stored name has no directory or extension; e.g. "grass" becomes
                // "/grass.pixels" for PIXELS_VERSION and "/grass.png" otherwise.
                switch (imageVersion)
                {
                    case TileMap.PIXELS_VERSION:
                        tempName = new StringBuffer("/").append(tempName).append(".pixels").toString();
                        break;
                    default :
                        tempName = new StringBuffer("/").append(tempName).append(".png").toString();
                        break;
                }

                imagesRec[i] = tempName;
            }

            // point count
            points = new short[GameUtils.readLittleEndianShort(reader)][2];
            
            // points is shared by all layers; headers and cells store indices into it rather than
            // coordinates.
            for (int i = 0; i < points.length; i++)
            {
                points[i][0] = GameUtils.readLittleEndianShort(reader);
                points[i][1] = GameUtils.readLittleEndianShort(reader);
            }
            
            // skip 1 byte
            reader.skip(1);
            
            // objects count
            mapHeader = new short[mapLayerCount][];
            cellData     = new short[mapLayerCount][][];
            // Layers are read in file order, so the i-th drawn layer in the file is index i for
            // draw and for every query.
            for (int i = 0; i < mapHeader.length; i++)
            {
                final short layerType = GameUtils.readByteAsShort(reader);

                // Only slot [1] of each layer's pair is filled; slot [0] stays null.
                cellData[i] = new short[2][];
                
                // The high nibble of the type byte selects the layer kind. Any other value leaves
                // mapHeader[i] null, and getType then throws for that layer.
                if ((layerType & 240) == 32)
                {
                	// 块层
                    mapHeader[i] = new short[4];
                    mapHeader[i][0] = 1; // 类型: 块层
                    
                    // 原点, 格子宽高, 行列数在points[]中的索引
                    for (int k = 0; k < 3; k++)                            
                    {
                        mapHeader[i][k + 1] = GameUtils.readLittleEndianShort(reader);
                    }
                    
                    //块定义数据
                    final short cellNum = GameUtils.readLittleEndianShort(reader); // 格子的数目                 
                    
                    // 标志图层每个格子多存一个属性标签
                    if (i == specialIndex)
                    {
                        // Three shorts per cell: image ID, source point index, and a flag word
                        // that starts at 0.
                        cellData[i][1] = new short[cellNum * 3];
                        
                        int dataIndex = 0;
                        for (int n = 0; n < cellNum; n++)
                        {
                            reader.skip(1);
                            
                            cellData[i][1][dataIndex++] = GameUtils.readByteAsShort(reader); // id
                            cellData[i][1][dataIndex++] = GameUtils.readLittleEndianShort(reader); // index
                                                            
                            // 属性标签, 稍后填充
                            cellData[i][1][dataIndex++] = 0;
                        }
                    }
                    else
                    {
                        // Ordinary block layers use two shorts per cell; getCellField picks stride
                        // 2 or 3 by comparing the layer with specialIndex.
                        cellData[i][1] = new short[cellNum * 2];

                        int dataIndex = 0;
                        for (int n = 0; n < cellNum; n++)
                        {
                            reader.skip(1);
                            
                            cellData[i][1][dataIndex++] = GameUtils.readByteAsShort(reader); // id
                            cellData[i][1][dataIndex++] = GameUtils.readLittleEndianShort(reader); // index
                        }
                    }
                }
                else
                    if ((layerType & 240) == 64)
                    {
                        // 对象层
                        mapHeader[i] = new short[3];
                        mapHeader[i][0] = 2; // 类型: 对象层

                        // 原点, 宽高在points[]中的索引
                        for (int k = 0; k < 2; k++)
                        {
                            mapHeader[i][k + 1] = GameUtils.readLittleEndianShort(reader);
                        }

                        final short cellNum = GameUtils.readLittleEndianShort(reader);
                        
                        // Four shorts per object, in the order getSpriteField reads them: image
                        // ID, position, source and size point indices.
                        cellData[i][1] = new short[cellNum * 4];

                        int dataIndex = 0;
                        for (int n = 0; n < cellNum; n++)
                        {
                            reader.skip(1);
                            cellData[i][1][dataIndex++] = GameUtils.readByteAsShort(reader); // 图片ID

                            cellData[i][1][dataIndex++] = GameUtils.readLittleEndianShort(reader); // 位置
                            cellData[i][1][dataIndex++] = GameUtils.readLittleEndianShort(reader); // 源坐标
                            cellData[i][1][dataIndex++] = GameUtils.readLittleEndianShort(reader); // 宽高
                        }
                    }
            }
            
            // 其余图层作为属性标签写入标志图层
            for (int i = 0; i < layerCount - mapLayerCount; i++)
            {
                // Each extra layer's header is skipped whole; its cells are taken to line up
                // one-to-one, in order, with the flag layer's cells.
                reader.skip(7);
                
                // 格子数
                final short number = GameUtils.readLittleEndianShort(reader);
                // Cell k of this layer maps to the flag word at k*3+2 in the flag layer.
                for (int k = 0; k < number; k++)
                {
                    reader.skip(1);
                    // A cell whose image ID is not 255 is occupied, so bit i is set in the
                    // matching flag word; e.g. occupied cells in extra layers 0 and 2 give 1 + 4 =
                    // 5.
                    if (GameUtils.readByteAsShort(reader) != 255)
                    {
                        // Adding 2^i sets bit i here because each extra layer adds its power at
                        // most once per cell.
                        cellData[this.specialIndex][1][k * 3 + 2] += GameUtils.pow(2, i);
                    }
                    
                    reader.skip(2);
                }
            }
            // Runs only after all layers are read, because PNG_VERSION slicing needs the flag
            // layer's cell size.
            prepareImages(imagesRec);
            reader.close();
            System.gc();
        }
        catch (IllegalArgumentException ex)
        {
            // The map fields are left as they were before this call.
            ex.printStackTrace();
        }
        catch (IOException exception2)
        {
            System.out.println("fuck, call JQ");
            try
            {
                // After a read failure the map stays partly filled, and prepareImages has not run.
                reader.close();
            }
            catch (IOException closing)
            {
            }
        }
    }

    /**
     * 擦除标志图层在特定坐标点的一个属性标签.
     * @param pixelsX
     *            坐标X.
     * @param pixelsY
     *            坐标Y.
     * @param flagId
     *            标签ID.
     * @return 如果设置成功, 则返回true, 否则返回false.
     */
    public final boolean clearFlag(final int pixelsX, final int pixelsY, final int flagId)
    {
        // Converts a pixel to a cell using the flag layer's origin and cell size; e.g. origin
        // (0,0), 16x16 cells and point (40,20) give row 1, col 2.
        int row = (pixelsY - getOriginY(specialIndex)) / getCellHeight(specialIndex);
        int col = (pixelsX - getOriginX(specialIndex)) / getCellWidth(specialIndex);
        return clearFlagAt(row, col, flagId);
    }

    /**
     * 擦除标志图层在特定格子的一个属性标签.
     * @param row
     *            格子的行号.
     * @param col
     *            格子的列号.
     * @param flagId
     *            标签ID.
     * @return 如果设置成功, 则返回true, 否则返回false.
     */
    private boolean clearFlagAt(final int row, final int col, final int flagId)
    {
        // Rejects cells outside the flag layer's grid and flag IDs that have no bit in the 15-bit
        // word.
        if (row < 0 || row >= getRows(specialIndex) || col < 0 || col >= getCols(specialIndex) || flagId < 0 || flagId > 14)
        {
            return false;
        }
        // Stride 3 matches the flag layer layout, and +2 reaches the flag word; e.g. 10 columns,
        // row 1, col 2 give 36, with the flags at 38.
        int index = getCols(specialIndex) * 3 * row + col * 3;
        // 属性标签 n (0 <= n <= 14) 对应位掩码 2^n
        cellData[specialIndex][1][index + 2] &= (~GameUtils.pow(2, flagId));
        return true;
    }

    /**
     * 检查标志图层在特定格子是否有某个属性标签.
     * @param row
     *            格子的行号.
     * @param col
     *            格子的列号.
     * @param flagId
     *            标签ID.
     * @return 如果存在, 则返回true, 否则返回false.
     */
    private boolean testFlagAt(final int row, final int col, final int flagId)
    {
        if (row < 0 || row >= getRows(specialIndex) || col < 0 || col >= getCols(specialIndex) || flagId < 0 || flagId > 14)
        {
            return false;
        }
        int index = getCols(specialIndex) * 3 * row + col * 3;
        // Any set bit in the masked word means the flag is present.
        if ((cellData[specialIndex][1][index + 2] & GameUtils.pow(2, flagId)) != 0)
            return true;
        return false;
    }

    public final boolean hasFlag(final int pixelsX, final int pixelsY, final int flagId)
    {
        // Division truncates toward zero, so a point less than one cell left of or above the
        // origin still maps to row or column 0.
        int row = (pixelsY - getOriginY(specialIndex)) / getCellHeight(specialIndex);
        int col = (pixelsX - getOriginX(specialIndex)) / getCellWidth(specialIndex);
        return testFlagAt(row, col, flagId);
    }

    public final short getCell(final int row, final int col)
    {
        // Returns the whole flag word of the cell, or -1 when row or col lies outside the flag
        // layer's grid, so callers can test several bits at once.
        if (row < 0 || col < 0 || row >= getRows(specialIndex) || col >= getCols(specialIndex))
            return -1;

        // 取得该格子的属性标签
        int index = getCols(specialIndex) * 3 * row + col * 3;

        return cellData[specialIndex][1][index + 2];
    }

    /**
     * 获取一个地图对象的总宽度（即地图的物理宽度）
     * @param index
     *            地图ID
     * @return > 0, 总宽度.
     */
    public final short getWidth(final int index)
    {
        // For block layers the width is cell width times columns (e.g. 16 x 20 = 320); object
        // layers keep their size in the header's second point; other types give -1.
        switch (getType(index))
        {
            case 1 :
                return (short) (getCellWidth(index) * getCols(index));
            case 2 :
                return points[mapHeader[index][2]][0];
            default :
                return -1;
        }
    }

    /**
     * 获取地图的对象的总高度（地图的物理高度）
     * @param index
     *            地图对象的ID.
     * @return > 0, 总高度.
     */
    public final short getHeight(final int index)
    {
        // Same rules as getWidth, using rows and cell height.
        switch (getType(index))
        {
            case 1 :
                return (short) (getCellHeight(index) * getRows(index));
            case 2 :
                return points[mapHeader[index][2]][1];
            default :
                return -1;
        }
    }

    /**
     * 获取地图上某个对象的行格子数.
     * @param index
     *            对象ID.
     * @return > 0, 行格子数.
     *         == -1, 矩形块(Object)
     */
    public final short getRows(final int index)
    {
        if (getType(index) == 1)
            return points[mapHeader[index][3]][0];
        return -1;
    }

    /**
     * 获取地图上某个对象的列格子数.
     * @param index
     *            对象ID.
     * @return > 0, 列格子数.
     *         == -1, 矩形快(Object)
     */
    public final short getCols(final int index)
    {
        if (getType(index) == 1)
            return points[mapHeader[index][3]][1];
        return -1;
    }

    /**
     * 获取地图上某个对象每个格子的宽度.
     * @param index 对象ID.
     * @return > 0, 格子宽度.
     *         == -1, 矩形快(Object)
     */
    public final short getCellWidth(final int index)
    {
        if (getType(index) == 1)
            return points[mapHeader[index][2]][0];
        return -1;
    }

    private short getCellHeight(final int index)
    {
        if (getType(index) == 1)
            return points[mapHeader[index][2]][1];
        return -1;
    }

    private short getType(final int index)
    {
        // 1 means block layer and 2 means object layer, as set by load.
        return mapHeader[index][0];
    }

    // 获取对象的坐标, 即第一个格子的起始点坐标
    private short getOriginX(final int index)
    {
        return points[mapHeader[index][1]][0];
    }

    private short getOriginY(final int index)
    {
        return points[mapHeader[index][1]][1];
    }

    public final void draw(final Graphics g, final int index, final boolean isSprite)
    {
        // 保存当前的剪切区域
        int regionX = g.getClipX();
        int regionY = g.getClipY();
        int regionW = g.getClipWidth();
        int regionH = g.getClipHeight();

        switch (getType(index))
        {
            // 块类型
            case 1 :
                int cellY = 0;
                int maxRowNum = 0;

                // Visible rows come from the current clip; e.g. origin y 0, clip y 40, clip height
                // 100 and 16-pixel cells give first row 2 and end row 140/16+1 = 9.
                if (this.getOriginY(index) < regionY)
                {
                    cellY = (regionY - this.getOriginY(index)) / getCellHeight(index);

                    // 多画一格, 以覆盖没有对齐的格子
                    maxRowNum = (regionY - this.getOriginY(index) + regionH) / getCellHeight(index) + 1;
                }
                else
                {
                    // When the clip starts at or above the map origin, drawing begins at row 0 and
                    // covers regionH plus one extra cell.
                    maxRowNum = regionH / getCellHeight(index) + 1;
                }

                // The clamp keeps the loop from reading past the last row.
                if (maxRowNum > this.getRows(index))
                    maxRowNum = this.getRows(index);

                int cellX = 0;
                int maxColNum = 0;

                if (this.getOriginX(index) < regionX)
                {
                    cellX = (regionX - this.getOriginX(index)) / getCellWidth(index);
                    maxColNum = (regionX - this.getOriginX(index) + regionW) / getCellWidth(index) + 1;
                }
                else
                {
                    maxColNum = regionW / getCellWidth(index) + 1;
                }

                if (maxColNum > this.getCols(index))
                    maxColNum = this.getCols(index);

                // 第一个可见格子的像素位置
                int mapPtX = this.getOriginX(index) + cellX * getCellWidth(index);
                int mapPtY = this.getOriginY(index) + cellY * getCellHeight(index);

                // ptX and ptY walk across each row, and ptX returns to the row start after every
                // row.
                int ptX = mapPtX, ptY = mapPtY;
                for (int i = cellY; i < maxRowNum; i++)
                {
                    for (int j = cellX; j < maxColNum; j++)
                    {
                        // 跳过空的格子
                        if (getCellField(i, j, index, 30000) != 255)
                        {
                            // With isSprite true, the cell is drawn straight from the whole sheet;
                            // with false, drawCell draws a pre-cut tile, which exists only for
                            // PNG_VERSION.
                            if (isSprite)
                            {
                                TileMap.drawImageRegion(g, tileImages[getCellField(i, j, index, 30000)], ptX, ptY,
                                        getCellField(i, j, index, 30001), getCellField(i, j, index, 30002),
                                        getCellWidth(index), getCellHeight(index));
                            }
                            else
                            {
                                drawCell(g, getCellField(i, j, index, 30000), ptX, ptY, getCellField(i, j, index,
                                        30001), getCellField(i, j, index, 30002));
                            }
                        }
                        // The position advances even for empty cells, so later cells keep their
                        // grid position.
                        ptX += getCellWidth(index);
                    }

                    ptX = mapPtX;
                    ptY += getCellHeight(index);
                }
                break;
            // 对象类型
            case 2 :
                // Each object takes four shorts, so length/4 is the object count.
                for (int i = 0; i < cellData[index][1].length / 4; i++)
                {
                    // Object positions are relative to the layer origin.
                    int destX = getSpriteField(index, i, 30003) + getOriginX(index);
                    int destY = getSpriteField(index, i, 30004) + getOriginY(index);
                    short tempW = getSpriteField(index, i, 30005);
                    short tempH = getSpriteField(index, i, 30006);

                    // 跳过剪切区域以外的对象
                    if (destX > regionX + regionW || destX + tempW < regionX)
                    {
                        continue;
                    }
                    if (destY > regionY + regionH || destY + tempH < regionY)
                    {
                        continue;
                    }

                    short sourceX = getSpriteField(index, i, 30001);
                    short sourceY = getSpriteField(index, i, 30002);
                    short imgId = getSpriteField(index, i, 30000);
                    // Objects are drawn in file order, so later ones cover earlier ones.
                    TileMap.drawImageRegion(g, tileImages[imgId], destX, destY, sourceX, sourceY, tempW, tempH);
                }
                break;

            default :
                break;
        }

        // 恢复原来的剪切区域。
        g.setClip(regionX, regionY, regionW, regionH);
    }

    // 将图片资源加载到程序中
    private void loadImages(final String[] imagePaths)
    {
        // An image that fails to load leaves its slot null.
        tileImages = new Image[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++)
        {
            try
            {
                tileImages[i] = Image.createImage(imagePaths[i]);
            }
            catch (final IOException exception)
            {

            }
        }
    }

    private void prepareImages(final String[] imagePaths)
    {
        // IMAGES_VERSION can draw only with isSprite true; PNG_VERSION also fills slicedTiles
        // for drawCell; PIXELS_VERSION creates no Image objects.
        switch (imageVersion)
        {
        // 只加载整张图片
            case TileMap.IMAGES_VERSION :
                loadImages(imagePaths);
                break;

            // 加载整张图片, 并预先切割出每个瓦片
            case TileMap.PNG_VERSION :
                Image sheet, tile;
                loadImages(imagePaths);
                // Each sheet is cut row by row into tiles numbered left to right, then top to
                // bottom; e.g. a 64x32 sheet with 16x16 cells gives 8 tiles, with tile 5 at column
                // 1, row 1.
                slicedTiles = new Image[imagePaths.length][];
                for (int i = 0; i < imagePaths.length; i++)
                {
                    try
                    {
                        sheet = Image.createImage(imagePaths[i]);
                        final int width = sheet.getWidth(), height = sheet.getHeight();
                        // Every sheet is cut with the flag layer's cell size, and the same values
                        // are kept for drawCell.
                        cellWidth     = getCellWidth(specialIndex);
                        cellHeight    = getCellHeight(specialIndex);

                        // Integer division drops partial cells at the right and bottom edges of
                        // the sheet.
                        final int num = (width / cellWidth) * (height / cellHeight);
                        slicedTiles[i]       = new Image[num];
                        int index     = 0;
                        for (int j = 0; j < height / cellHeight; j++)
                        {
                            for (int k = 0; k < width / cellWidth; k++)
                            {
                                tile = Image.createImage(cellWidth, cellHeight);
                                tile.getGraphics().drawImage(sheet, -(k * cellWidth), -(j * cellHeight),
                                        Graphics.LEFT | Graphics.TOP);
                                slicedTiles[i][index] = tile;
                                index++;
                            }
                        }

                    }
                    catch (final IOException exception)
                    {

                    }
                }
                break;

            // 读取像素数据
            case TileMap.PIXELS_VERSION :
                // Each pixel file is read as a short matrix; getFrameIndex uses its [0][0] entry
                // as the sheet width.
                pixelData = new short[imagePaths.length][][];
                for (int i = 0; i < imagePaths.length; i++)
                {
                    pixelData[i] = GameUtils.loadShortMatrix(imagePaths[i]);
                }
                break;
        }
    }

    /**
     * 在标志图层的特定坐标点设置一个属性标签
     * @param pixelsX
     *            坐标X.
     * @param pixelsY
     *            坐标Y.
     * @param flagId
     *            标签ID.
     * @return 如果设置成功, 则返回true, 否则返回false.
     */
    public final boolean setFlag(final int pixelsX, final int pixelsY, final int flagId)
    {
        // Uses the same pixel-to-cell conversion as clearFlag and hasFlag.
        int row = (pixelsY - getOriginY(specialIndex)) / getCellHeight(specialIndex);
        int col = (pixelsX - getOriginX(specialIndex)) / getCellWidth(specialIndex);
        return setFlagAt(row, col, flagId);
    }

    /**
     * 在标志图层的特定格子设置一个属性标签。
     * @param row
     *            格子的行号.
     * @param col
     *            格子的列号.
     * @param flagId
     *            属性ID.
     * @return 如果设置成功, 则返回true, 否则返回false.
     */
    public final boolean setFlagAt(final int row, final int col, final int flagId)
    {
        // The same bounds as testFlagAt, so a flag that can be set can also be read back.
        if (row < 0 || row >= getRows(specialIndex) || col < 0 || col >= getCols(specialIndex) || flagId < 0 || flagId > 14)
        {
            return false;
        }
        int index = getCols(specialIndex) * 3 * row + col * 3;
        // 属性标签 n (0 <= n <= 14) 对应位掩码 2^n
        cellData[specialIndex][1][index + 2] |= GameUtils.pow(2, flagId);
        return true;
    }

    // 取得块层某个格子的信息:
    // 30000 : 图片ID, 30001 / 30002 : 源坐标 x / y
    // return: -1 表示不是块层, -2 表示未知的信息
    private short getCellField(final int row, final int col, final int mapId, final int field)
    {
        // 只处理块层
        if (getType(mapId) != 1)
            return -1;

        int cellIndex = 0;
        // The flag layer stores three shorts per cell and other layers two, so the row stride
        // differs; e.g. 10 columns, row 1, col 2 give 36 in the flag layer and 24 elsewhere.
        if (mapId == specialIndex)
        {
            cellIndex = (getCols(mapId) * 3) * row + col * 3;
        }
        else
        {
            cellIndex = (getCols(mapId) * 2) * row + col * 2;
        }
        switch (field)
        {
            case 30000 :
                return cellData[mapId][1][cellIndex];
            case 30001 :
                // The cell's second short indexes points, giving the source tile's pixel position
                // in its sheet.
                return points[cellData[mapId][1][cellIndex + 1]][0];
            case 30002 :
                return points[cellData[mapId][1][cellIndex + 1]][1];
        }
        return -2;
    }

    private short getSpriteField(final int mapId, final int spriteIndex, final int flag)
    {
        // 对象的类型检查
        if (getType(mapId) != 2)
            return -1;

        // 30001/30002 read the source point, 30003/30004 the position point and 30005/30006 the
        // size point; -1 means not an object layer and -2 an unknown field.
        switch (flag)
        {
            case 30000 : // 图片ID
                return cellData[mapId][1][spriteIndex * 4];
            case 30001 :
                return points[cellData[mapId][1][spriteIndex * 4 + 2]][0];
            case 30002 :
                return points[cellData[mapId][1][spriteIndex * 4 + 2]][1];
            case 30003 :
                return points[cellData[mapId][1][spriteIndex * 4 + 1]][0];
            case 30004 :
                return points[cellData[mapId][1][spriteIndex * 4 + 1]][1];
            case 30005 :
                return points[cellData[mapId][1][spriteIndex * 4 + 3]][0];
            case 30006 :
                return points[cellData[mapId][1][spriteIndex * 4 + 3]][1];
        }
        return -2;
    }

    // 计算矩形块中的任何一个"像素点"所在的瓦片是在哪一个
    public final int getIndexAt(final int absX, final int absY, final int mapId)
    {
        int row = (absY - getOriginY(mapId)) / getCellHeight(mapId);
        int col = (absX - getOriginX(mapId)) / getCellWidth(mapId);
        // Row-major index over mapId's own grid; e.g. 20 columns, row 3, col 4 give 64.
        return toIndex(row, col, mapId);
    }

    // 将某对象的二维列表坐标转换为一维索引
    private int toIndex(final int row, final int col, final int mapId)
    {
        return row * getCols(mapId) + col;
    }

    // 取得某个矩形块中的任何点坐标的值.
    /**
     * @param absX
     *            绝对坐标X
     * @param absY
     *            绝对坐标Y
     * @param mapId
     *            地图图层号
     * @return 返回地图坐标(absX, absY)对应于地图图层mapId的帧号.
     */
    public final int getTileValue(final int absX, final int absY, final int mapId)
    {
        // The pixel is converted with the flag layer's origin and cell size, not with those of
        // mapId.
        int row = (absY - getOriginY(specialIndex)) / getCellHeight(specialIndex);
        int col = (absX - getOriginX(specialIndex)) / getCellWidth(specialIndex);
        return getFrameIndex(row, col, mapId);
    }

    /**
     * @param row
     *            格子的行号
     * @param col
     *            格子的列号
     * @param mapId
     *            地图图层号
     * @return 返回格子坐标(row, col)对应于地图图层mapId的帧号
     */
    public final int getFrameIndex(final int row, final int col, final int mapId)
    {
        // Returns -1 for an out-of-range cell or layer number, and -2 when mapId is not a block
        // layer.
        if (row < 0 || row >= getRows(specialIndex) || col < 0 || col >= getCols(specialIndex) || mapId < 0 || mapId > 14)
            return -1;
        if (getType(mapId) != 1)
            return -2;

        int cellIndex = 0;
        if (mapId == specialIndex)
        {
            cellIndex = (getCols(mapId) * 3) * row + col * 3;
        }
        else
        {
            cellIndex = (getCols(mapId) * 2) * row + col * 2;
        }
        short imgId = cellData[mapId][1][cellIndex];
        short x     = points[cellData[mapId][1][cellIndex + 1]][0];
        short y     = points[cellData[mapId][1][cellIndex + 1]][1];
        // Frame number = tile row times tiles per sheet row, plus tile column; e.g. source
        // (32,16), 16x16 cells and a 128-wide sheet give 1 x 8 + 2 = 10. The sheet width comes
        // from the Image, or from the pixel matrix in PIXELS_VERSION.
        if (imageVersion != PIXELS_VERSION)
            return y / getCellHeight(specialIndex) * (tileImages[imgId].getWidth() / getCellWidth(specialIndex)) + x / getCellWidth(specialIndex);
        return y / getCellHeight(specialIndex) * (pixelData[imgId][0][0] / getCellWidth(specialIndex)) + x / getCellWidth(specialIndex);
    }

    public final short getGridInfo(final int tileIndex, final int field)
    {
    	// Calling before loadGridInfo throws; out-of-range indices print diagnostics and return 0.
    	if(gridInfo == null)
    	{
    		System.out.println("fuck, 1");
    		throw new IllegalStateException();
    	}
        else if(tileIndex < 0 || field < 0 || tileIndex >= gridInfo.length || field >= gridInfo[tileIndex].length)
        {
            System.out.println("fuck, 2");
            System.out.println("gridInfoIndex : " + tileIndex);
            System.out.println("index : " + field);
            return 0;
        }
        return gridInfo[tileIndex][field];
    }

    public final void loadGridInfo(final String filename)
    {
        // Replaces any earlier table with the one parsed from the file.
        gridInfo = GameUtils.loadCsvShortGrid(filename);
    }
    
    private static void drawImageRegion(final Graphics g, final Image image, final int x_dest, final int y_dest,
            final int x_src, final int y_src, final int width, final int height)
    {
       // Copies the source rectangle untransformed, with its top-left corner at the destination.
       g.drawRegion(image, x_src, y_src, width, height, Sprite.TRANS_NONE, x_dest, y_dest, Graphics.LEFT | Graphics.TOP);          
    }
    
    /**
     * Filled only for PIXELS_VERSION, with one matrix per image path.
     */
    private short[][][]       pixelData;

    private void drawCell(final Graphics g, final int imgId, final int dstX, final int dstY, final int cellX,
            final int cellY)
    {
        // Uses the cell size stored during PNG_VERSION loading; slicedTiles is set only for that
        // version.
        int index = cellY / cellHeight * (tileImages[imgId].getWidth() / cellWidth) + cellX / cellWidth;
        // Uses the same tile numbering as the slicing loop in prepareImages; e.g. source (16,0),
        // 16x16 cells and a 64-wide sheet give tile 1.
        g.drawImage(slicedTiles[imgId][index], dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }
}
