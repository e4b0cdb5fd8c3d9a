package com.jalderix.nitro.datascanner

/**
 * Represents the enum `TargetBarcodeFormat` defined in TypeScript.
 */
enum class TargetBarcodeFormat(val value: Int) {
  /**
   * Same numbers as BarcodeFormat 0 to 12, without UNKNOWN.
   */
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
  UPC_E(12);

  companion object
}
