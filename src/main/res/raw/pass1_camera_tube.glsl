#version 100
#extension GL_OES_EGL_image_external : require
// The source (camera or video texture, bitmap, or a pattern) seen through a camera tube.
precision highp float;
varying vec2 vUv;
uniform samplerExternalOES uExt;
uniform sampler2D uBmp;
uniform sampler2D uPrev;
uniform mat4 uTexM;
uniform vec2 uRes;
uniform float uTime, uSrc, uAnim, uMirror, uQuarter, uAspect;
uniform float zoomRatio, tubeType, tubeLag, tubeReg;

vec3 pick(vec2 uv) {
    if (uSrc < 0.5) return texture2D(uExt, (uTexM * vec4(uv, 0.0, 1.0)).xy).rgb;
    return texture2D(uBmp, vec2(uv.x, 1.0 - uv.y)).rgb;
}

// 75% bars: white, yellow, cyan, green, magenta, red, blue
vec3 bars(float x) {
    float i = floor(clamp(x, 0.0, 0.999) * 7.0);
    return 0.75 * vec3(1.0 - step(2.0, mod(i, 4.0)), 1.0 - step(4.0, i), 1.0 - mod(i, 2.0));
}

vec3 grid(vec2 p) {
    vec2 g = abs(fract(p * 8.0) - 0.5);
    vec3 c = vec3(min(g.x, g.y) > 0.45 ? 0.9 : 0.35);
    float r = length(p);
    if (r < 0.4) c = p.y > 0.0 ? bars(p.x / 0.8 + 0.5) : vec3(p.x / 0.8 + 0.5);
    if (abs(r - 0.4) < 0.006) c = vec3(1.0);
    return c;
}

vec3 source(vec2 uv) {
    vec2 p = (uv - 0.5) * vec2(uAspect, 1.0);
    if (uSrc < 1.5) return pick(uv);
    if (uSrc < 2.5) return grid(p);
    if (uSrc < 3.5) return bars(uv.x);
    // the calibration card: grid, the still in its middle, a grey wedge below
    if (abs(p.x) < 0.4 && abs(p.y) < 0.3) return pick(vec2(p.x / 0.8, p.y / 0.6) + 0.5);
    if (abs(p.x) < 0.4 && p.y < -0.34 && p.y > -0.44) return vec3(floor((p.x + 0.4) * 7.5) / 5.0);
    return grid(p);
}

void main() {
    vec2 c = vUv - 0.5;
    if (uMirror > 0.5) c.x = -c.x;
    c /= zoomRatio;
    if (uAnim > 0.5) c = c * (0.9 + 0.05 * sin(uTime * 0.1)) + 0.04 * vec2(sin(uTime * 0.13), cos(uTime * 0.09));
    float va = uRes.x / uRes.y;
    float sa = mod(uQuarter, 2.0) > 0.5 ? 1.0 / uAspect : uAspect;
    if (sa > va) c.x *= va / sa; else c.y *= sa / va;
    float a = uQuarter * 1.5707963;
    vec2 uv = mat2(cos(a), sin(a), -sin(a), cos(a)) * c + 0.5;

    float r = tubeReg * 0.008;
    vec3 col = vec3(source(uv + vec2(r, 0.0)).r, source(uv).g, source(uv - vec2(r, 0.0)).b);
    // 0 clean, 1 vidicon, 2 plumbicon, 3 saticon, 4 orthicon, 5 CCD
    col *= tubeType < 0.5 ? vec3(1.0) : tubeType < 1.5 ? vec3(1.04, 1.0, 0.9) : tubeType < 2.5 ? vec3(0.98, 1.0, 1.04)
        : tubeType < 3.5 ? vec3(1.05, 0.97, 1.0) : tubeType < 4.5 ? vec3(0.95) : vec3(0.97, 1.0, 1.06);
    if (tubeType > 3.5 && tubeType < 4.5) col = mix(col, smoothstep(0.1, 0.9, col), 0.6);
    // lag: bright parts of the last frame fade out slowly
    col = mix(col, max(col, texture2D(uPrev, vUv).rgb), tubeLag * 0.9);
    gl_FragColor = vec4(col, 1.0);
}
