package uz.family.parentapp.ui.components

/** Semantic tone of a [StatusPill] or [StatusDot]. */
enum class PillTone { Success, Warning, Danger, Info, Neutral }
