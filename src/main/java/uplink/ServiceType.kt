package uplink

/** What startup's first argument chooses, by ordinal. */
enum class ServiceType { auto, bt, lan, inet }
