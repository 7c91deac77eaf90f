package uplink

/** The service's state; its ordinal crosses to Dart and to the engine. */
enum class State { stopped, discovering, started }
