// Stand-in for the maker's common library (not this project's code): the base class of Application.
package org.galrerex.stone.stoneComEx.common;

public class AppFlux {
}
