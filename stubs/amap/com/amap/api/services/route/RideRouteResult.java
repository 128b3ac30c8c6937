// Stand-in for the AMap search SDK's RideRouteResult: only a parameter type of RouteSearch.OnRouteSearchListener here.
package com.amap.api.services.route;

public class RideRouteResult {
}
