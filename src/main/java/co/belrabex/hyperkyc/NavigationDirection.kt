package co.belrabex.hyperkyc

/** How a module navigator reached its new state: pushed, popped back to, or reset. */
enum class NavigationDirection { FORWARD, BACKWARD, NONE }
