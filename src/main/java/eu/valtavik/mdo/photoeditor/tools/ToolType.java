/*
 * Enumerates six tool kinds: brush, text, eraser, filter, emoji and sticker.
 */
package eu.valtavik.mdo.photoeditor.tools;

public enum ToolType {
    BRUSH,
    TEXT,
    ERASER,
    FILTER,
    EMOJI,
    STICKER
}
