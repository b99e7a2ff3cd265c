/* Stand-in for Blaze3D's PoseStack of render transforms. */
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
