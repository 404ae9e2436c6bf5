package com.obnonor.client.component.treetable;

import java.util.Vector;

/**
 * A list of columns (NColumn elements), e.g. the top-level columns of a grid table.
 */
class NColumnList extends Vector {
}
