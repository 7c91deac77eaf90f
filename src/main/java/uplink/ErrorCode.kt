package uplink

/** Sent to Dart as state + error * 256. */
enum class ErrorCode { noError }
