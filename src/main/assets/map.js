// Shared by every assets/<Class>/map.html, which sets `place` first.
// The map, its two markers, the info window and the locate button.
document.body.innerHTML =
    '<div id="map">' +
    '  <div id="me" class="marker"></div>' +
    '  <div id="place" class="marker" onclick="openInfoWindow()"></div>' +
    '  <div id="info"><b id="name"></b><br><span id="coords"></span><br>' +
    '    <button id="navigate" onclick="andromomap.navigateToLocation(place.lat, place.lng)">Navigate</button></div>' +
    '  <button id="locate" onclick="andromomap.refreshCurrentLocation()">My location</button>' +
    '</div>';

// Degrees from the centre to the edge of the view.
var span = 0.02;

document.getElementById("name").textContent = place.name;
document.getElementById("coords").textContent = place.lat + ", " + place.lng;

function edge(v) { return Math.max(0, Math.min(100, v)); }

// Called by the app: true when a new fix is stored, false when the old one is kept.
function refreshCurrentLocationMarker(moved) {
  if (!andromomap.isLocationAvailable()) { hideMyLocation(); return; }
  var me = document.getElementById("me");
  me.style.left = edge(50 + (andromomap.getLongitude() - place.lng) / span * 50) + "%";
  me.style.top = edge(50 - (andromomap.getLatitude() - place.lat) / span * 50) + "%";
  me.style.display = "block";
}

function hideMyLocation() { document.getElementById("me").style.display = "none"; }

function closeActiveInfoWindow() { document.getElementById("info").style.display = "none"; }

function openInfoWindow() {
  document.getElementById("navigate").style.display =
      andromomap.isNavigationAppAvailable(place.lat, place.lng) ? "inline" : "none";
  document.getElementById("info").style.display = "block";
}

// The first fix after a load is stored without a call: look for it for a while.
var tries = 0;
var poll = setInterval(function () {
  if (andromomap.isLocationAvailable()) { refreshCurrentLocationMarker(true); clearInterval(poll); }
  else if (++tries > 30) { clearInterval(poll); }
}, 1000);

window.addEventListener("pagehide", function () { andromomap.stopLocationRequest(); });
