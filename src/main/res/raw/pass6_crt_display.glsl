#version 100
// The picture tube: magnet stains, curved glass, power, scanlines, mask and phosphor, and the wipe.
precision highp float;
varying vec2 vUv;
uniform sampler2D uTex;
uniform sampler2D uClean;
uniform vec2 uRes;
uniform vec4 uStain[12];
uniform float uPower, uWipe;
uniform float standard, phosphorType, maskType, scanlines, curvature;

void main() {
    vec2 uv = vUv;
    vec3 tint = vec3(0.0);
    for (int i = 0; i < 12; i++) {
        vec4 s = uStain[i];
        float w = s.w * exp(-pow(distance(uv, s.xy) / max(s.z, 0.001), 2.0));
        uv += (uv - s.xy) * w * 0.25;
        tint += w * vec3(0.6, -0.4, 0.5);
    }
    vec2 c = uv - 0.5;
    c *= 1.0 + curvature * 0.3 * dot(c, c);
    // switched off, the raster collapses to a bright line, then goes dark
    float sy = smoothstep(0.3, 1.0, uPower);
    c.y /= max(sy, 0.002);
    if (abs(c.x) > 0.5 || abs(c.y) > 0.5) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    uv = c + 0.5;
    if (vUv.x < uWipe) {
        gl_FragColor = vec4(texture2D(uClean, vUv).rgb, 1.0);
        return;
    }
    vec3 col = clamp(texture2D(uTex, uv).rgb * (1.0 + tint), 0.0, 1.0);
    if (phosphorType > 0.5) col = vec3(dot(col, vec3(0.299, 0.587, 0.114))) * vec3(0.94, 0.97, 1.0);
    float lines = standard < 0.5 ? 525.0 : standard < 2.5 ? 625.0 : 405.0;
    col *= 1.0 - scanlines * 0.5 * (0.5 + 0.5 * cos(uv.y * lines * 3.14159));
    if (phosphorType < 0.5) {
        // 0 aperture grille, 1 shadow mask (rows of triads offset), 2 slot mask (stripes broken up)
        vec2 p = gl_FragCoord.xy;
        float k = mod(p.x + (maskType > 0.5 && maskType < 1.5 ? mod(floor(p.y / 2.0), 2.0) * 1.5 : 0.0), 3.0);
        vec3 m = vec3(k < 1.0, k >= 1.0 && k < 2.0, k >= 2.0);
        if (maskType > 1.5 && mod(p.y + floor(p.x / 3.0) * 2.0, 4.0) < 1.0) m *= 0.5;
        col *= mix(vec3(1.0), m, 0.25);
    }
    col *= (1.0 + (1.0 - sy) * 2.0) * smoothstep(0.0, 0.3, uPower);
    if (abs(vUv.x - uWipe) < 1.0 / uRes.x) col = vec3(1.0);
    gl_FragColor = vec4(col, 1.0);
}
