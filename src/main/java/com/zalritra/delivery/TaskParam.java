package com.zalritra.delivery;

/** PLACEHOLDER (owned by issue 5): what an image loading task is asked to fetch. */
public class TaskParam {
}
