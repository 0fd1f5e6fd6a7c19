// Stand-in for the SwipyRefreshLayout library's direction (com.orangegangsters swipy, not served
// by a registry): which edges of the list a pull may start from.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
