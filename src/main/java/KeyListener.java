// ------------------------------------------------------------
// Interface KeyListener
// Purpose: Marker for the classes that handle keys. The original held key constants that the
// compiler inlined, so it is empty; it must not declare texts or initialized (see TextTable).
// ------------------------------------------------------------

interface KeyListener {
}
