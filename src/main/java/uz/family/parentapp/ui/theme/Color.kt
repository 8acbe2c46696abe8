/*
 * Declares opaque Compose colors as top-level constants: tonal families (Primary, Secondary,
 * Tertiary, Error, Neutral, NeutralVariant) whose numeric suffix rises as the color gets lighter,
 * from Primary0 black to Primary100 white, plus Light and Dark sets for success, warning and info.
 * Each semantic set has four entries that match the fields of ExtendedColorScheme, so one set per
 * mode can fill one instance.
 */
package uz.family.parentapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is an ARGB Long whose leading 0xFF alpha makes the color fully opaque; for example,
 * 0xFF4338CA gives alpha 255, red 0x43, green 0x38 and blue 0xCA.
 */
val Primary0 = Color(0xFF000000)
val Primary10 = Color(0xFF14116B)
val Primary20 = Color(0xFF211D82)
val Primary30 = Color(0xFF32299B)
val Primary40 = Color(0xFF4338CA)
val Primary50 = Color(0xFF5A4CE0)
val Primary80 = Color(0xFFC2BFFF)
val Primary90 = Color(0xFFE4E1FF)
val Primary95 = Color(0xFFF2F0FF)
val Primary99 = Color(0xFFFFFBFF)
val Primary100 = Color(0xFFFFFFFF)

val Secondary10 = Color(0xFF181A2C)
val Secondary20 = Color(0xFF2C2E42)
val Secondary30 = Color(0xFF434559)
val Secondary40 = Color(0xFF5B5D72)
val Secondary80 = Color(0xFFC4C4DD)
val Secondary90 = Color(0xFFE1E0F9)
val Secondary95 = Color(0xFFF0EFFF)

val Tertiary10 = Color(0xFF002020)
val Tertiary20 = Color(0xFF003737)
val Tertiary30 = Color(0xFF004F4F)
val Tertiary40 = Color(0xFF0C6B69)
val Tertiary80 = Color(0xFF4DDBD5)
val Tertiary90 = Color(0xFF6FF7F2)
val Tertiary95 = Color(0xFFC0FFFA)

val Error10 = Color(0xFF410002)
val Error20 = Color(0xFF690005)
val Error30 = Color(0xFF93000A)
val Error40 = Color(0xFFBA1A1A)
val Error80 = Color(0xFFFFB4AB)
val Error90 = Color(0xFFFFDAD6)

/**
 * Neutral0 holds the same value as Primary0, and Neutral99 the same as Primary99. They are
 * separate vals, so editing one leaves the other unchanged.
 */
val Neutral0 = Color(0xFF000000)
val Neutral4 = Color(0xFF0C0D12)
val Neutral6 = Color(0xFF111318)
val Neutral10 = Color(0xFF1A1B20)
val Neutral12 = Color(0xFF1E1F25)
val Neutral17 = Color(0xFF282A2F)
val Neutral20 = Color(0xFF2F3036)
val Neutral22 = Color(0xFF333438)
val Neutral24 = Color(0xFF38393E)

val Neutral87 = Color(0xFFDED8E1)
val Neutral90 = Color(0xFFE4E2E9)
val Neutral92 = Color(0xFFEAE7EF)
val Neutral94 = Color(0xFFF0EDF5)
val Neutral95 = Color(0xFFF3F0F8)
val Neutral96 = Color(0xFFF6F3FA)
val Neutral98 = Color(0xFFFCF8FF)
val Neutral99 = Color(0xFFFFFBFF)
val Neutral100 = Color(0xFFFFFFFF)

val NeutralVariant30 = Color(0xFF46464F)
val NeutralVariant50 = Color(0xFF767680)
val NeutralVariant60 = Color(0xFF90909A)
val NeutralVariant80 = Color(0xFFC7C5D0)
val NeutralVariant90 = Color(0xFFE3E1EC)

// Semantic colors
val SuccessLight = Color(0xFF1E7A3D)
val OnSuccessLight = Color(0xFFFFFFFF)
val SuccessContainerLight = Color(0xFFC7F5D3)
val OnSuccessContainerLight = Color(0xFF00210D)

/**
 * The dark on-container colors reuse the light container values: OnSuccessContainerDark and
 * SuccessContainerLight are both 0xFFC7F5D3, and Warning and Info follow the same pattern. Edit
 * these pairs together.
 */
val SuccessDark = Color(0xFF8CDA9D)
val OnSuccessDark = Color(0xFF00391A)
val SuccessContainerDark = Color(0xFF05572B)
val OnSuccessContainerDark = Color(0xFFC7F5D3)

val WarningLight = Color(0xFF8A5300)
val OnWarningLight = Color(0xFFFFFFFF)
val WarningContainerLight = Color(0xFFFFDDB1)
val OnWarningContainerLight = Color(0xFF2B1700)

val WarningDark = Color(0xFFFFB95C)
val OnWarningDark = Color(0xFF482900)
val WarningContainerDark = Color(0xFF673D00)
val OnWarningContainerDark = Color(0xFFFFDDB1)

val InfoLight = Color(0xFF0060A8)
val OnInfoLight = Color(0xFFFFFFFF)
val InfoContainerLight = Color(0xFFD3E4FF)
val OnInfoContainerLight = Color(0xFF001D34)

val InfoDark = Color(0xFFA1C9FF)
val OnInfoDark = Color(0xFF003250)
val InfoContainerDark = Color(0xFF004879)
val OnInfoContainerDark = Color(0xFFD3E4FF)
