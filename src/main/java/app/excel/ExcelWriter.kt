/*
 * Builds .xlsx workbooks with Apache POI. writeWorkbook creates a plain or streaming workbook,
 * runs the caller's block on it, and writes the result either to the given stream or to a byte
 * array it returns. Inside that block, addSheet, writeMatrix and writeTitledCell fill sheets. The
 * CellRange that writeMatrix returns has the layout writeScatterChart expects as its data
 * rectangle. The cell helpers map Kotlin and Joda values to cell types and cut text to the Excel
 * 2007 limit, and getOrCreateRow yields null for rows past the row limit, so writes through it are
 * dropped.
 */
package app.excel

import org.apache.poi.openxml4j.util.ZipSecureFile
import org.apache.poi.ss.SpreadsheetVersion
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.CellUtil
import org.apache.poi.xddf.usermodel.chart.AxisCrosses
import org.apache.poi.xddf.usermodel.chart.AxisPosition
import org.apache.poi.xddf.usermodel.chart.ChartTypes
import org.apache.poi.xddf.usermodel.chart.LegendPosition
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory
import org.apache.poi.xddf.usermodel.chart.XDDFScatterChartData
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFChart
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Date

/**
 * Row indexes are zero-based, so the highest row getOrCreateRow will create is MAX_ROWS - 1.
 */
private val MAX_ROWS = SpreadsheetVersion.EXCEL2007.maxRows
private val MAX_TEXT_LENGTH = SpreadsheetVersion.EXCEL2007.maxTextLength

const val DATE_FORMAT = "d-mmm-yy"
const val TIME_FORMAT = "h:mm"
const val DATE_TIME_FORMAT = "m/d/yy h:mm"

fun Sheet.getOrCreateRow(row: Int): Row? {
  return when {
    row >= MAX_ROWS -> null
    else -> getRow(row) ?: createRow(row)
  }
}

fun Sheet.getOrCreateCell(row: Int, col: Int): Cell? {
  val sheetRow = getOrCreateRow(row)
  // A null row gives a null cell. An existing cell is reused with its current style and value.
  return sheetRow?.getCell(col) ?: sheetRow?.createCell(col)
}

fun Sheet.writeTitledCell(
  title: String,
  row: Int,
  col: Int,
  colspan: Int
): CellRange {
  // For example, row 0, col 2, colspan 3 merges columns 2 to 4 of row 0 and returns CellRange(0,
  // 2, 1, 3). Each call adds one font and one style to the workbook.
  val cell = getOrCreateCell(row, col)
  cell?.setCellValue(title.take(MAX_TEXT_LENGTH))
  if (colspan > 1) addMergedRegion(CellRangeAddress(row, row, col, col + colspan - 1))
  cell?.applyStyle {
    val font = workbook.createFont()
    font.bold = true
    it.setFont(font)
  }
  return CellRange(row, col, 1, colspan)
}

fun Cell.applyStyle(alterStyle: (CellStyle) -> Unit) {
  // A fresh style is built rather than editing cellStyle in place, because that style may be
  // shared by other cells that would change too.
  val style = sheet.workbook.createCellStyle()
  cellStyle?.let { style.cloneStyleFrom(it) }
  alterStyle(style)
  cellStyle = style
}

private fun Cell.setDateFormat(format: String) {
  val wb = sheet.workbook
  // Replaces the whole style, so earlier font or other settings on the cell are lost; cells with the
  // same format share one style, as a workbook holds at most 64000 of them.
  cellStyle = wb.getCellStyleAt(0)
  CellUtil.setCellStyleProperty(this, CellUtil.DATA_FORMAT, wb.createDataFormat().getFormat(format))
}

private fun Cell.setDate(date: Date, dateFormat: String) {
  setDateFormat(dateFormat)
  setCellValue(date)
}

fun Cell.setValue(value: Any?, dateFormat: String = DATE_FORMAT) {
  when (value) {
    // Null leaves the cell as it was. Int and Long become doubles, so Long values beyond 2^53
    // round. dateFormat only matters for Date and DateTime.
    null -> return
    is Int -> setCellValue(value.toDouble())
    is Long -> setCellValue(value.toDouble())
    is Double -> setCellValue(value)
    is String -> setCellValue(value.take(MAX_TEXT_LENGTH))
    is Boolean -> setCellValue(value)
    is Date -> setDate(value, dateFormat)
    is DateTime -> setDate(value.toDate(), dateFormat)
    else -> setCellValue(value.toString().take(MAX_TEXT_LENGTH))
  }
}

fun writeWorkbook(
  isStreaming: Boolean,
  stream: OutputStream?,
  withWorkbook: XSSFWorkbook.() -> Unit
): ByteArray? {
  // The block always receives an XSSFWorkbook; in streaming mode it is the one backing the
  // SXSSFWorkbook, while write goes through the streaming wrapper.
  val (workbook, xssfWorkbook) = if (isStreaming) {
    val wb = SXSSFWorkbook()
    wb to wb.xssfWorkbook
  } else {
    val wb = XSSFWorkbook()
    wb to wb
  }
  // inflate ratio check is disabled while the workbook is built and written
  ZipSecureFile.setMinInflateRatio(-1.0)
  // bytes are only collected when no target stream is given
  val out = if (stream == null) ByteArrayOutputStream() else null
  try {
    xssfWorkbook.withWorkbook()
    workbook.write(stream ?: out)
  } finally {
    // The inflate ratio is a process-wide setting, so the finally block restores it even when the
    // block or the write throws.
    ZipSecureFile.setMinInflateRatio(0.01)
    out?.close()
    (workbook as? SXSSFWorkbook)?.dispose()
  }
  // Returns null whenever a stream was supplied.
  return out?.toByteArray()
}

fun XSSFWorkbook.addSheet(
  title: String,
  withSheet: XSSFSheet.() -> Unit
) {
  val sheet = createSheet(title)
  withSheet(sheet)
}

fun <XAxis, YAxis, T> XSSFSheet.writeMatrix(
  matrix: DataMatrix<XAxis, YAxis, T>,
  zRow: Int = 0,
  zCol: Int = 0,
  title: String? = null,
  setValueFn: Cell.(Any?) -> Unit = { setValue(it) }
) : CellRange {
  // With a title, zRow 0, two x values and three y values: title in row 0, header in row 1, data
  // in rows 2 to 4, and the result is CellRange(1, zCol, 4, 3).
  var rowIndex = zRow

  // write title
  if (!title.isNullOrEmpty()) {
    // a title will be generated
    writeTitledCell(title, rowIndex, zCol, matrix.xValues.size + 1)
    rowIndex++
  }

  // write column headers
  val headerRow = createRow(rowIndex)
  for (x in matrix.xValues.indices) {
    // Header cells start one column right of zCol, which leaves the corner cell above the y labels
    // empty.
    val cell = headerRow.createCell(zCol + x + 1)
    cell.setValueFn(matrix.xValues[x])
  }
  rowIndex++

  // write values
  for (y in matrix.yValues.indices) {
    val dataRow = createRow(rowIndex + y)
    val yCell = dataRow.createCell(zCol)
    yCell.setValueFn(matrix.yValues[y])
    for (x in matrix.xValues.indices) {
      val cell = dataRow.createCell(zCol + x + 1)
      cell.setValueFn(matrix.valueFn(matrix.xValues[x], matrix.yValues[y]))
    }
  }

  // the returned range starts at the header row
  return CellRange(rowIndex - 1, zCol, matrix.yValues.size + 1, matrix.xValues.size + 1)
}

/**
 * dataRect must follow writeMatrix's layout: its first row holds x headers and its first column
 * holds row labels. The chart is anchored to the cells of pos.
 */
fun XSSFSheet.writeScatterChart(
  pos: CellRange,
  dataRect: CellRange,
  createFromRows: Boolean = true
) {
  val drawing = createDrawingPatriarch()
  val anchor =
    drawing.createAnchor(0, 0, 0, 0, pos.col, pos.row, pos.lastCol, pos.lastRow)
  val chart: XSSFChart = drawing.createChart(anchor)

  // create axes
  val legend = chart.getOrAddLegend()
  legend.position = LegendPosition.TOP_RIGHT
  val bottomAxis: XDDFValueAxis = chart.createValueAxis(AxisPosition.BOTTOM)
  val leftAxis: XDDFValueAxis = chart.createValueAxis(AxisPosition.LEFT)
  // The left axis crosses the bottom axis at zero.
  leftAxis.setCrosses(AxisCrosses.AUTO_ZERO)

  val scatter = chart.createData(
    ChartTypes.SCATTER,
    bottomAxis,
    leftAxis
  ) as XDDFScatterChartData

  // By rows, the header row supplies the x values and each later row becomes one series.
  // Otherwise, the label column supplies the x values and each later column becomes one series.
  if (createFromRows) {

    val xSource = XDDFDataSourcesFactory.fromStringCellRange(
      this,
      CellRangeAddress(
        dataRect.row,
        dataRect.row,
        dataRect.col + 1,
        dataRect.lastCol
      )
    )

    // Starting at 1 skips the header row. For the writeMatrix example this gives three series,
    // from rows 2 to 4.
    for (rowIndex in 1 until dataRect.rowCount) {
      val ySource = XDDFDataSourcesFactory.fromNumericCellRange(
        this,
        CellRangeAddress(
          dataRect.row + rowIndex,
          dataRect.row + rowIndex,
          dataRect.col + 1,
          dataRect.lastCol
        )
      )

      val series = scatter.addSeries(xSource, ySource)
      val seriesName =
        getRow(dataRect.row + rowIndex).getCell(dataRect.col).getStringCellValue()
      series.setTitle(seriesName, null)
    }

  } else {

    val xSource = XDDFDataSourcesFactory.fromStringCellRange(
      this,
      CellRangeAddress(
        dataRect.row + 1,
        dataRect.lastRow,
        dataRect.col,
        dataRect.col
      )
    )

    for (colIndex in 1 until dataRect.colCount) {
      val ySource = XDDFDataSourcesFactory.fromNumericCellRange(
        this,
        CellRangeAddress(
          dataRect.row + 1,
          dataRect.lastRow,
          dataRect.col + colIndex,
          dataRect.col + colIndex
        )
      )

      val series = scatter.addSeries(xSource, ySource)
      val headerCellValue = getOrCreateCell(dataRect.row, dataRect.col + colIndex)?.stringCellValue
      series.setTitle(headerCellValue, null)
    }
  }
  // plot renders every series that was added to the scatter data.
  chart.plot(scatter)
}
