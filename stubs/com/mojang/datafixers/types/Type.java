// Stand-in for Mojang's data-fixer Type: only named where a block entity type is built (always null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
