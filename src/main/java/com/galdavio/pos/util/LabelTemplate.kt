/*
 * Lists the printable label layouts, each with a display name, a description and its page size in
 * millimetres.
 */
package com.galdavio.pos.util

enum class LabelTemplate(val displayName: String, val description: String, val widthMm: Int, val heightMm: Int) {
    ITEM_LABEL_50X25(
        "Item Tag (50 x 25 mm)",
        "Standard 2\" x 1\" single roll label for retail items",
        50, 25
    ),
    SHELF_TAG_75X50(
        "Shelf Talker (75 x 50 mm)",
        "Large 3\" x 2\" shelf edge label with prominent price & savings",
        75, 50
    ),
    /**
     * Width and height here are the whole A4 sheet, not the size of one 70 x 37 mm sticker.
     */
    A4_SHEET_24UP(
        "A4 Sticker Sheet (24-up)",
        "Standard A4 paper (3x8 grid, 70x37mm) for office inkjet/laser",
        210, 297
    )
}
