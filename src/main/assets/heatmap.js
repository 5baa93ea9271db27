// Draws window.addressPoints ([latitude, longitude, weight] each) as a heat map on the page's
// canvas: points are placed by their longitude and latitude within the bounds of all points, each
// spreads a blurred spot, and the summed intensity is coloured from blue to red. Fetches nothing.
function drawHeatmap(script) {
    (0, eval)(atob(script || ''));
    var points = window.addressPoints || [];
    var canvas = document.getElementById('map');
    canvas.width = window.innerWidth;
    canvas.height = window.innerHeight;
    var context = canvas.getContext('2d');
    if (points.length === 0) {
        context.font = '16px sans-serif';
        context.fillText('No sightings to show yet.', 16, 32);
        return;
    }
    var minLat = Infinity, maxLat = -Infinity, minLon = Infinity, maxLon = -Infinity, maxWeight = 0;
    points.forEach(function (p) {
        minLat = Math.min(minLat, p[0]); maxLat = Math.max(maxLat, p[0]);
        minLon = Math.min(minLon, p[1]); maxLon = Math.max(maxLon, p[1]);
        maxWeight = Math.max(maxWeight, p.length > 2 ? p[2] : 1);
    });
    var radius = 20, margin = 2 * radius;
    var scale = Math.min((canvas.width - 2 * margin) / Math.max(maxLon - minLon, 1e-6),
                         (canvas.height - 2 * margin) / Math.max(maxLat - minLat, 1e-6));
    points.forEach(function (p) {
        var x = margin + (p[1] - minLon) * scale;
        var y = canvas.height - margin - (p[0] - minLat) * scale;
        var spot = context.createRadialGradient(x, y, 0, x, y, radius);
        spot.addColorStop(0, 'rgba(0,0,0,' + ((p.length > 2 ? p[2] : 1) / maxWeight) + ')');
        spot.addColorStop(1, 'rgba(0,0,0,0)');
        context.fillStyle = spot;
        context.fillRect(x - radius, y - radius, 2 * radius, 2 * radius);
    });
    // a palette of 256 colours, from blue at the faintest to red at the strongest
    var paletteCanvas = document.createElement('canvas');
    paletteCanvas.width = 256;
    paletteCanvas.height = 1;
    var paletteContext = paletteCanvas.getContext('2d');
    var gradient = paletteContext.createLinearGradient(0, 0, 256, 0);
    ['blue', 'cyan', 'lime', 'yellow', 'red'].forEach(function (colour, i) { gradient.addColorStop(i / 4, colour); });
    paletteContext.fillStyle = gradient;
    paletteContext.fillRect(0, 0, 256, 1);
    var palette = paletteContext.getImageData(0, 0, 256, 1).data;
    var image = context.getImageData(0, 0, canvas.width, canvas.height);
    for (var i = 0; i < image.data.length; i += 4) {
        var heat = image.data[i + 3];
        image.data[i] = palette[4 * heat];
        image.data[i + 1] = palette[4 * heat + 1];
        image.data[i + 2] = palette[4 * heat + 2];
        image.data[i + 3] = heat > 0 ? 128 + heat / 2 : 0;
    }
    context.putImageData(image, 0, 0);
}
