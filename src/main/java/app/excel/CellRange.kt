package app.excel

/**
 * A block of cells: its top-left cell and its size.
 */
data class CellRange(val row: Int, val col: Int, val rowCount: Int, val colCount: Int) {
    val lastRow: Int
        get() = row + rowCount - 1

    val lastCol: Int
        get() = col + colCount - 1
}

/**
 * A table whose cells are computed from their column (x) and row (y) values.
 */
class DataMatrix<XAxis, YAxis, T>(
    val xValues: List<XAxis>,
    val yValues: List<YAxis>,
    val valueFn: (XAxis, YAxis) -> T
)
