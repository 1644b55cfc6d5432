package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/**
 * Platform stand-in (Kingdee Cosmic): an entry shown as cards.
 */
public class CardEntry extends EntryGrid {
}
