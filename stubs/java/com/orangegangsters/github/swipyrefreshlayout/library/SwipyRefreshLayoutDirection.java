// Stand-in for the SwipyRefreshLayout library's direction (kept with the SwipyRefreshLayout
// stand-in; the same values as the library's): which edges of the list a pull may start from.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
