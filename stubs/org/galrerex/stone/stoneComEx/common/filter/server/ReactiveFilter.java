// Stand-in for the maker's common library (not this project's code): a WebFlux filter run on every request.
package org.galrerex.stone.stoneComEx.common.filter.server;

import org.springframework.web.server.WebFilter;

public interface ReactiveFilter extends WebFilter {
}
