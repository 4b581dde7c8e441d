package com.garribex.cavelib;

import java.util.ArrayList;
import java.util.List;

/**
 * One OBJ face: 1-based (vertex index, normal index) pairs, one pair per corner.
 */
public class IndiceSet {

    public List<Integer> indices = new ArrayList<>();
}
