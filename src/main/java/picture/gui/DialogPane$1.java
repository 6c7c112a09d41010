package picture.gui;

/**
 * Declares no fields, constructors or methods, so it carries no behavior.
 */
class DialogPane$1 {}
