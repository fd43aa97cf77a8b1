#version 100
// Encodes to composite (Y, I, Q) and adds what the broadcast path does to it.
precision highp float;
varying vec2 vUv;
uniform sampler2D uTex;
uniform vec2 uRes;
uniform float uTime, uStomp;
uniform float standard, scrambleMode, mainsHum, vHold, dotCrawl, snow, ghosting;

float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }
vec3 yiq(vec3 c) { return mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312) * c; }

void main() {
    float lines = standard < 0.5 ? 525.0 : standard < 2.5 ? 625.0 : 405.0;
    vec2 uv = vUv;
    uv.y = fract(uv.y + vHold * uTime * 0.5);
    // a stomp tears the sync and shakes the frame
    uv += uStomp * vec2(0.06 * sin(uv.y * 30.0 + uTime * 40.0), 0.03 * sin(uTime * 60.0));
    float line = floor(uv.y * lines);
    if (scrambleMode > 1.5) uv.x = fract(uv.x + hash(vec2(line, 1.0)));
    else if (scrambleMode > 0.5) uv = vec2(uv.x + 0.08 * sin(uv.y * 9.0 + uTime * 3.0), fract(uv.y + uTime * 0.4));
    vec3 s = yiq(texture2D(uTex, uv).rgb);
    s.x += ghosting * 0.4 * yiq(texture2D(uTex, uv - vec2(0.035, 0.0)).rgb).x;
    s.x += dotCrawl * 0.1 * length(s.yz) * sin(uv.x * uRes.x * 1.57 + line * 3.14159 + uTime * 30.0);
    s.x += snow * 0.6 * (hash(vUv * uRes + uTime) - 0.5);
    s.yz += snow * 0.2 * (vec2(hash(vUv + uTime), hash(vUv - uTime)) - 0.5);
    if (mainsHum > 0.5) s.x *= 1.0 - 0.18 * (0.5 + 0.5 * sin((uv.y + uTime * (mainsHum > 1.5 ? 0.12 : 0.1)) * 6.2832));
    if (standard > 2.5) s.yz = vec2(0.0);
    gl_FragColor = vec4(s.x, s.yz * 0.8 + 0.5, 1.0);
}
