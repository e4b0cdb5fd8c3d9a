package com.jalderix.nitro.datascanner

/**
 * Represents the enum `BarcodeFormat` defined in TypeScript.
 */
enum class BarcodeFormat(val value: Int) {
  AZTEC(0),
  CODABAR(1),
  CODE_128(2),
  CODE_39(3),
  CODE_93(4),
  DATA_MATRIX(5),
  EAN_13(6),
  EAN_8(7),
  ITF(8),
  PDF_417(9),
  QR(10),
  UPC_A(11),
  UPC_E(12),
  /**
   * UNKNOWN(13) has no counterpart in TargetBarcodeFormat, so it can appear only in results.
   */
  UNKNOWN(13);

  companion object
}
