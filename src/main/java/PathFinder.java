/**
 * A* over the grid of map layer tileMap.specialIndex, plus random picking of cells in a square
 * around a centre.
 */
public final class PathFinder {

    // Core path-finding references
    private GameCanvas game;
    private TileMap tileMap;
    private int flagLayer;
    private int rowCount;
    public int cols;
    public int cellSize;

    // Utility arrays
    private int[] currentNodeData = new int[4];

    // Loop variables and temporary state
    private int currentRow, currentCol, currentNode;
    private int neighborRow, neighborCol;
    private int goalNode;
    private int newCost;
    private int heuristicDelta;
    private int stepCost;
    private int cornerOffset, centerX, centerY;

    // Open and closed lists
    private int[][] openHeap = new int[70][4];
    /**
     * Each row is {node, parent}. Its 30 rows cap one search at 30 expansions.
     */
    private int[][] closedList = new int[30][2];
    private int openCount, closedCount;

    // Index of a node found in the open list
    private int foundIndex;

    // Neighbor table and free list
    private byte[][] neighborTable;
    private byte[][] freeList;
    private int freeCount;

    // Neighbor grid settings
    public int radius;
    public int range;
    public int diameterCols;
    public int diameterRows;

    /**
     * Constructor — initializes with the given game canvas.
     * Pulls references from the map to set up row, col, and cell size.
     */
    public PathFinder(GameCanvas canvas) {
        game = canvas;
        tileMap = canvas.map;
        flagLayer = tileMap.specialIndex;
        rowCount  = tileMap.getRows(flagLayer);
        cols   = tileMap.getCols(flagLayer);
        cellSize = tileMap.getCellWidth(flagLayer);
    }

    /**
     * Check if a list (open or closed) is empty.
     */
    private boolean isEmpty(byte listType) {
        switch (listType) {
        case 1:
            return openCount == 0;
        case 2:
            return closedCount == 0;
        }
        return false;
    }

    /**
     * Check if a list (open or closed) is full.
     */
    private boolean isFull(byte listType) {
        switch (listType) {
        case 1:
            // Index 0 is unused, so length - 1 entries make the heap full.
            return openCount == openHeap.length - 1;
        case 2:
            return closedCount == closedList.length;
        }
        return false;
    }

    /**
     * Reset both open and closed lists to empty.
     */
    private void clearLists() {
        openCount = 0;
        closedCount = 0;
    }

    /**
     * Find the index of a node in either the open (1) or closed (2) list.
     * Returns -1 if not found.
     */
    private int findIndex(byte listType, int node) {
        switch (listType) {
        case 1:
            for (int i = 1; i <= openCount; i++) {
                if (openHeap[i][0] == node) {
                    return i;
                }
            }
            break;

        case 2:
            for (int i = 0; i < closedCount; i++) {
                if (closedList[i][0] == node) {
                    return i;
                }
            }
            break;
        }
        return -1;
    }

    /**
     * Insert a new node into the open list heap, maintaining heap order.
     * Bubble up while total cost is lower than parent's.
     */
    private boolean heapPush(int node, int parent, int priority, int cost) {
        if (isFull((byte) 1)) {
            return false;
        }
        int index = ++openCount;
        // Parents move down by swapping row arrays; the row left at the final index is then
        // overwritten with the new entry.
        while (index > 1 && priority < openHeap[index >> 1][2]) {
            int[] temp = openHeap[index];
            openHeap[index] = openHeap[index >> 1];
            openHeap[index >> 1] = temp;
            index >>= 1;
        }
        openHeap[index][0] = node;
        openHeap[index][1] = parent;
        openHeap[index][2] = priority;
        openHeap[index][3] = cost;
        return true;
    }

    /**
     * Add a node to the closed list.
     */
    private boolean addClosed(int[] entry) {
        if (isFull((byte) 2)) {
            return false;
        }
        closedList[closedCount][0] = entry[0];
        closedList[closedCount][1] = entry[1];
        closedCount++;
        return true;
    }

    /**
     * Remove the top (lowest cost) node from the open heap.
     * Swap with last element and sift down to maintain heap order.
     */
    private boolean heapPop() {
        if (isEmpty((byte) 1)) {
            return false;
        }
        // Only rows are swapped: the popped row sits at openCount + 1 until the next push reuses
        // it, so findPath copies it with peekTop first.
        int[] temp = openHeap[1];
        openHeap[1] = openHeap[openCount];
        openHeap[openCount--] = temp;
        siftDown(1);
        return true;
    }

    /**
     * Sift down node at given index until heap property is restored.
     */
    private void siftDown(int index) {
        int child;
        int[] item = openHeap[index];
        while ((child = index << 1) <= openCount) {
            // Takes the smaller child; on a tie the left one.
            if (child != openCount && openHeap[child + 1][2] < openHeap[child][2]) {
                child++;
            }
            if (openHeap[child][2] >= item[2]) {
                break;
            }
            openHeap[index] = openHeap[child];
            index = child;
        }
        openHeap[index] = item;
    }

    /**
     * Build a heap from the open list (used after modifying node priorities).
     */
    private void buildHeap() {
        // The re-parented entry is not sifted on its own, so the whole heap is rebuilt.
        for (int i = openCount / 2; i > 0; i--) {
            siftDown(i);
        }
    }

    /**
     * Peek at the top node of the open list without removing it.
     */
    private boolean peekTop() {
        if (isEmpty((byte) 1)) {
            return false;
        }
        currentNodeData[0] = openHeap[1][0];
        currentNodeData[1] = openHeap[1][1];
        currentNodeData[2] = openHeap[1][2];
        currentNodeData[3] = openHeap[1][3];
        return true;
    }

    /**
     * Blocks all units and enemies on the map so they aren't passable.
     */
    private void blockEntities() {
        // Entities are impassable only during a search; findPath clears them on every return, so
        // positions must not change in between.
        for (int i = 0; i < game.units.length; i++) {
            markBody(game.units[i]);
        }
        for (int i = 0; i < game.enemies.length; i++) {
            markBody(game.enemies[i]);
        }
    }

    /**
     * Unblocks all units and enemies on the map.
     */
    private void unblockEntities() {
        for (int i = 0; i < game.units.length; i++) {
            unmarkBody(game.units[i]);
        }
        for (int i = 0; i < game.enemies.length; i++) {
            unmarkBody(game.enemies[i]);
        }
    }

    /**
     * Marks the 4 corners of a unit as blocked tiles.
     */
    private void markBody(Unit unit) {
        // Blocks the cells under four points at centre ± width / 8, using width on both axes: a
        // 32-pixel unit gives (cx ± 4, cy ± 4). unmarkBody repeats this arithmetic so it clears
        // the same cells.
        cornerOffset = unit.width >> 3;
        centerX  = unit.posX + (unit.width >> 1);
        centerY  = unit.posY + (unit.height >> 1);
        tileMap.setFlag(centerX - cornerOffset, centerY - cornerOffset, 14);
        tileMap.setFlag(centerX + cornerOffset, centerY - cornerOffset, 14);
        tileMap.setFlag(centerX - cornerOffset, centerY + cornerOffset, 14);
        tileMap.setFlag(centerX + cornerOffset, centerY + cornerOffset, 14);
    }

    /**
     * Unmarks the 4 corners of a unit from tile blocking.
     */
    private void unmarkBody(Unit unit) {
        cornerOffset = unit.width >> 3;
        centerX  = unit.posX + (unit.width >> 1);
        centerY  = unit.posY + (unit.height >> 1);
        tileMap.clearFlag(centerX - cornerOffset, centerY - cornerOffset, 14);
        tileMap.clearFlag(centerX + cornerOffset, centerY - cornerOffset, 14);
        tileMap.clearFlag(centerX - cornerOffset, centerY + cornerOffset, 14);
        tileMap.clearFlag(centerX + cornerOffset, centerY + cornerOffset, 14);
    }

    /**
     * Heuristic cost estimate between two points (pixel coordinates).
     * Uses Manhattan distance and multiplies by 10 for cost scaling.
     */
    private int heuristicCost(int x, int y, int goalX, int goalY) {
        // Integer division per axis drops sub-cell offsets: dx 48, dy 16 with 16-pixel cells gives
        // (3 + 1) × 10 = 40.
        return (Math.abs(goalX - x) / cellSize + Math.abs(goalY - y) / cellSize) * 10;
    }

    /**
     * Returns extra movement cost of a tile; the unit's tier selects which tile value is used.
     */
    private int terrainCost(int row, int col, int tier) {
        int gridValue;
        int frameIndex = tileMap.getFrameIndex(row, col, flagLayer);

        // Tiers 0, 1 and 2 read grid info 4, 7 and 10 of the cell's frame; any other tier adds
        // nothing.
        switch (tier) {
        case 0:
            gridValue = tileMap.getGridInfo(frameIndex, 4);
            break;
        case 1:
            gridValue = tileMap.getGridInfo(frameIndex, 7);
            break;
        case 2:
            gridValue = tileMap.getGridInfo(frameIndex, 10);
            break;
        default:
            gridValue = 0;
        }

        if (gridValue == 0) {
            return 0;
        }
        // 1024 adds 0, 512 adds 4, 1 adds 7; a value of 0 also adds nothing.
        return (1024 - gridValue) >> 7;
    }

    /**
     * Backtrack the closed list to reconstruct the path from goal to start.
     */
    private void tracePath(int[] path, int[] pathInfo) {
        if (isEmpty((byte) 2)) {
            return;
        }
        // Starts from the last closed node: the goal on success, otherwise the last expanded node.
        // Every parent was closed before its child was pushed, so each lookup succeeds and the
        // walk ends at the start (parent -1). Nodes go in goal first, without the start node.
        int node   = closedList[closedCount - 1][0];
        int parent = closedList[closedCount - 1][1];
        while (parent != -1) {
            pushPathNode(path, pathInfo, node);
            for (int i = 0; i < closedCount; i++) {
                if (parent == closedList[i][0]) {
                    node   = closedList[i][0];
                    parent = closedList[i][1];
                    break;
                }
            }
        }
        // If the last node is the start itself, it is stored so the path is never empty.
        if (pathInfo[0] == 0) {
            pushPathNode(path, pathInfo, closedList[closedCount - 1][0]);
        }
    }

    /**
     * Perform A* pathfinding from start to goal coordinates.
     * Returns 0 if path found, -1 if a list ran full before the goal was reached,
     * -2 if the open list ran empty (no path).
     */
    public final int findPath(int startX, int startY, int endX, int endY,
                              int[] outPath, int[] pathInfo, int tier) {
        // currentNode is reused below for each neighbour index.
        currentNode = tileMap.getIndexAt(startX, startY, flagLayer);
        goalNode    = tileMap.getIndexAt(endX, endY, flagLayer);
        blockEntities();
        clearLists();
        initPathState(pathInfo);
        // The start node is never tested against the block mask, so the searching unit's own body
        // does not stop it.
        heapPush(currentNode, -1, 0, 0);

        // Main A* loop
        while (!isEmpty((byte) 1) && !isFull((byte) 2) && !isFull((byte) 1)) {
            // Copy the top before popping, since heapPop only moves that row to the end.
            peekTop();
            heapPop();
            addClosed(currentNodeData);

            // The goal is tested when it leaves the open list, not when it is pushed.
            if (currentNodeData[0] == goalNode) {
                tracePath(outPath, pathInfo);
                unblockEntities();
                return 0;
            }

            // Node index = row × cols + col.
            currentRow = currentNodeData[0] / cols;
            currentCol = currentNodeData[0] % cols;

            // Check all 8 neighbors
            for (int dir = 0; dir < 8; dir++) {
                switch (dir) {
                case 0: neighborRow = currentRow - 1; neighborCol = currentCol - 1; stepCost = 14; break;
                case 1: neighborRow = currentRow - 1; neighborCol = currentCol;     stepCost = 10; break;
                case 2: neighborRow = currentRow - 1; neighborCol = currentCol + 1; stepCost = 14; break;
                case 3: neighborRow = currentRow;     neighborCol = currentCol - 1; stepCost = 10; break;
                case 4: neighborRow = currentRow;     neighborCol = currentCol + 1; stepCost = 10; break;
                case 5: neighborRow = currentRow + 1; neighborCol = currentCol - 1; stepCost = 14; break;
                case 6: neighborRow = currentRow + 1; neighborCol = currentCol;     stepCost = 10; break;
                case 7: neighborRow = currentRow + 1; neighborCol = currentCol + 1; stepCost = 14; break;
                }

                // Skip invalid or blocked neighbors
                if (neighborRow < 0 || neighborRow >= rowCount ||
                    neighborCol < 0 || neighborCol >= cols) {
                    continue;
                }

                // 10 for straight and 14 for diagonal steps (about 10 × √2), plus the neighbour's
                // terrain cost.
                stepCost += terrainCost(neighborRow, neighborCol, tier);
                currentNode = neighborRow * cols + neighborCol;

                // The goal is exempt, so a target under an entity or a blocked cell can still be
                // reached.
                if (currentNode != goalNode &&
                    (findIndex((byte) 2, currentNode) != -1 ||
                     (tileMap.getCell(neighborRow, neighborCol) & 16387) != 0)) {
                    continue;
                }

                // Node already in open list
                if ((foundIndex = findIndex((byte) 1, currentNode)) != -1) {
                    // Re-parents when the route through this node is cheaper; the heuristic part
                    // of the priority is kept.
                    if (openHeap[foundIndex][3] > currentNodeData[3] + stepCost) {
                        newCost = currentNodeData[3] + stepCost;
                        heuristicDelta = openHeap[foundIndex][2] - openHeap[foundIndex][3];
                        openHeap[foundIndex][1] = currentNodeData[0];
                        openHeap[foundIndex][2] = newCost + heuristicDelta;
                        openHeap[foundIndex][3] = newCost;
                        buildHeap();
                    }
                } else {
                    // New node, add to open heap
                    newCost = currentNodeData[3] + stepCost;
                    heuristicDelta = heuristicCost(neighborCol * cellSize, neighborRow * cellSize, endX, endY);
                    heapPush(currentNode, currentNodeData[0], newCost + heuristicDelta, newCost);
                }
            }
        }
        // On -1 the path still leads back from the last expanded node, so callers get a partial
        // route.
        tracePath(outPath, pathInfo);
        unblockEntities();

        if (isEmpty((byte) 1)) {
            return -2;
        }
        return -1;
    }

    /**
     * Initialize the path state array before pathfinding starts.
     */
    private static void initPathState(int[] pathInfo) {
        // pathInfo is {count, index of oldest entry, index of last written entry} for a ring
        // buffer over path.
        pathInfo[0] = 0;
        pathInfo[1] = 0;
        pathInfo[2] = -1;
    }

    /**
     * Push a new node index into the path buffer and update pointers.
     */
    private static void pushPathNode(int[] path, int[] pathInfo, int node) {
        // When full the oldest entry is dropped; as tracePath pushes goal first, an overlong route
        // keeps the nodes nearest the start. Length 4 after 5 pushes: count 4, oldest 1, last 0.
        if (pathInfo[0] == path.length) {
            pathInfo[0]--;
            pathInfo[1] = ++pathInfo[1] % path.length;
        }
        pathInfo[2] = ++pathInfo[2] % path.length;
        path[pathInfo[2]] = node;
        pathInfo[0]++;
    }

    /**
     * Set the range value and grid radius, then rebuild the neighbor table.
     */
    public final void setRange(int newRange, int size) {
        range = newRange;
        // Sizes below 5 give radius 2, larger ones (size - 1) / 2, so 7 gives 3. Cell indices are
        // stored as bytes, so radius must stay at most 5 (11 × 11 = 121 cells).
        if (size < 5) {
            radius = 2;
        } else if (size >> 1 == 0) {
            radius = size >> 1;
        } else {
            radius = size - 1 >> 1;
        }
        buildNeighborTable();
    }

    /**
     * Check if a value exists in a byte array.
     */
    private static boolean containsByte(int value, byte[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build the neighbor table of the square grid around the centre.
     * Each cell gets up to 8 neighbors, stored in neighborTable[cell].
     * The 3x3 block at the centre is excluded; it and neighbors outside
     * the grid or inside that block are marked with -1.
     */
    private void buildNeighborTable() {
        int row, col, neighborIndex;
        diameterRows = (radius << 1) + 1;
        diameterCols = diameterRows;
        // Slot 0 is 1 for a usable cell and -1 for the centre block; slots 1 to 8 hold above,
        // below, left, right, top-left, top-right, bottom-left and bottom-right, or -1.
        neighborTable = new byte[diameterRows * diameterCols][9];

        byte[] blocked = new byte[9];
        neighborIndex = 0;
        // The excluded 3 × 3 centre: radius 2 gives a 5 × 5 grid with cells 6-8, 11-13 and 16-18
        // excluded.
        for (row = radius - 1; row < radius + 2; row++) {
            for (col = radius - 1; col < radius + 2; col++) {
                blocked[neighborIndex] = (byte)(row * diameterCols + col);
                neighborIndex++;
            }
        }

        for (neighborIndex = 0; neighborIndex < neighborTable.length; neighborIndex++) {
            if (containsByte(neighborIndex, blocked)) {
                neighborTable[neighborIndex][0] = -1;
            } else {
                neighborTable[neighborIndex][0] = 1;
                row = neighborIndex / diameterCols;
                col = neighborIndex % diameterCols;

                int above = (row - 1) * diameterCols + col;
                if (row - 1 < 0 || containsByte(above, blocked)) {
                    neighborTable[neighborIndex][1] = -1;
                } else {
                    neighborTable[neighborIndex][1] = (byte)above;
                }

                int below = (row + 1) * diameterCols + col;
                if (row + 1 >= diameterRows || containsByte(below, blocked)) {
                    neighborTable[neighborIndex][2] = -1;
                } else {
                    neighborTable[neighborIndex][2] = (byte)below;
                }

                int left = row * diameterCols + (col - 1);
                if (col - 1 < 0 || containsByte(left, blocked)) {
                    neighborTable[neighborIndex][3] = -1;
                } else {
                    neighborTable[neighborIndex][3] = (byte)left;
                }

                int right = row * diameterCols + (col + 1);
                if (col + 1 >= diameterCols || containsByte(right, blocked)) {
                    neighborTable[neighborIndex][4] = -1;
                } else {
                    neighborTable[neighborIndex][4] = (byte)right;
                }

                int topLeft = (row - 1) * diameterCols + (col - 1);
                if (col - 1 < 0 || row - 1 < 0 || containsByte(topLeft, blocked)) {
                    neighborTable[neighborIndex][5] = -1;
                } else {
                    neighborTable[neighborIndex][5] = (byte)topLeft;
                }

                int topRight = (row - 1) * diameterCols + (col + 1);
                if (col + 1 >= diameterCols || row - 1 < 0 || containsByte(topRight, blocked)) {
                    neighborTable[neighborIndex][6] = -1;
                } else {
                    neighborTable[neighborIndex][6] = (byte)topRight;
                }

                int bottomLeft = (row + 1) * diameterCols + (col - 1);
                if (col - 1 < 0 || row + 1 >= diameterRows || containsByte(bottomLeft, blocked)) {
                    neighborTable[neighborIndex][7] = -1;
                } else {
                    neighborTable[neighborIndex][7] = (byte)bottomLeft;
                }

                int bottomRight = (row + 1) * diameterCols + (col + 1);
                if (col + 1 >= diameterCols || row + 1 >= diameterRows || containsByte(bottomRight, blocked)) {
                    neighborTable[neighborIndex][8] = -1;
                } else {
                    neighborTable[neighborIndex][8] = (byte)bottomRight;
                }
            }
        }

        neighborIndex = 0;
        // One entry per usable cell in ascending index order: 16 for radius 2.
        freeList = new byte[neighborTable.length - blocked.length][1];

        for (int i = 0; i < freeList.length; i++) {
            // Skips centre cells to the next usable one.
            for (; neighborTable[neighborIndex][0] != 1; neighborIndex++) {}
            freeList[i][0] = (byte)neighborIndex;
            neighborIndex++;
        }

        resetFreeList();
    }

    /**
     * Reset the free list so all nodes are available again.
     */
    public final void resetFreeList() {
        // Entries 0 to freeCount are available, the rest taken. Swaps only reorder the array, so
        // resetting the count frees every cell again.
        freeCount = freeList.length - 1;
    }

    /**
     * Take a random free cell and remove it and its neighbors from the free list.
     */
    public final int takeRandomCell() {
        // Returns a grid index: row = index / diameterCols, col = index % diameterCols.
        if (freeCount < 0) {
            resetFreeList();
        }
        // The pick and its eight neighbours are removed, so later picks are not adjacent until the
        // list refills.
        int randomIndex = GameUtils.randomInt(0, freeCount);
        byte selectedNode = freeList[randomIndex][0];

        // randomIndex may equal freeCount; swapBytes returns early in that case.
        swapBytes(freeList[randomIndex], freeList[freeCount]);
        freeCount--;

        // Loop through the neighbors of the selected node
        for (int i = 1; i < neighborTable[selectedNode].length; i++) {
            // If the neighbor is not already blocked (-1)
            if (neighborTable[selectedNode][i] != -1) {
                // Loop through the remaining available nodes and find the neighbor
                for (int j = 0; j <= freeCount; j++) {
                    if (freeList[j][0] == neighborTable[selectedNode][i]) {
                        // Swap the neighbor with the last free cell
                        swapBytes(freeList[j], freeList[freeCount]);
                        freeCount--;

                        // Refill the free list once it is exhausted
                        if (freeCount < 0) {
                            // After a refill, remaining neighbours are removed from the full list
                            // and the selected cell is available again.
                            resetFreeList();
                        }
                        break; // Break out of the inner loop once the neighbor is found and swapped
                    }
                }
            }
        }
        return selectedNode;
    }

    /**
     * Swap the first elements of two byte arrays using XOR.
     */
    private static void swapBytes(byte[] a, byte[] b) {
        // XOR swap would zero the value if both refer to the same array
        if (a == b) {
            return;
        }
        a[0] ^= b[0];
        b[0] ^= a[0];
        a[0] ^= b[0];
    }

}
