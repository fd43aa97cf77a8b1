#version 100
// Bright parts glow into their surroundings.
precision highp float;
varying vec2 vUv;
uniform sampler2D uTex;
uniform vec2 uRes;
uniform float bloom;

void main() {
    vec3 glow = vec3(0.0);
    for (float x = -2.0; x <= 2.0; x += 1.0)
        for (float y = -2.0; y <= 2.0; y += 1.0)
            glow += max(texture2D(uTex, vUv + vec2(x, y) * 6.0 / uRes).rgb - 0.55, 0.0);
    gl_FragColor = vec4(texture2D(uTex, vUv).rgb + bloom * 0.15 * glow * vec3(1.0, 0.8, 0.7), 1.0);
}
