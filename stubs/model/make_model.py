#!/usr/bin/python3
"""Makes the stand-in search model (run once with Debian's python3-onnx; the outputs are committed).

It stands in for the real ~340 MB CLIP model, in the same file formats and tensor names:
  image.onnx   pixel_values float [1,3,224,224] -> average colour of a 4x4 grid, times a fixed seeded
               matrix -> float [1,512]
  text.onnx    input_ids, attention_mask int64 [1,77] -> rows of a table by id modulo its size, masked
               mean -> float [1,512]; the rows of the colour words are the image model's vectors of a
               solid photo of that colour, so "red" finds red photos
  vocab.json, merges.txt   a byte-level BPE vocabulary with merges for the colour words
  tags_meta.json, tag_embeds_f32le.bin   colour tags; each row is the image model's unit vector for a
               solid photo of that colour, so the tagger really tags a red photo "red"
"""
import json
import os
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = os.path.dirname(os.path.abspath(__file__))
DIM, GRID, ROWS = 512, 4, 640
MEAN = np.array([0.48145467, 0.4578275, 0.40821072], dtype=np.float32)
STD = np.array([0.26862955, 0.2613026, 0.2757771], dtype=np.float32)
COLOURS = {"red": (224, 16, 16), "green": (16, 192, 32), "blue": (16, 48, 224),
           "yellow": (240, 208, 32), "white": (250, 250, 250), "black": (10, 10, 10)}
W_IMAGE = np.random.default_rng(7).standard_normal((3 * GRID * GRID, DIM)).astype(np.float32)


def image_vector(grid_rgb):
    """The image model on a [3,4,4] grid of average colours (0..255), as a unit vector."""
    x = (np.asarray(grid_rgb, dtype=np.float32) / 255.0 - MEAN[:, None, None]) / STD[:, None, None]
    v = x.reshape(-1) @ W_IMAGE
    return v / np.linalg.norm(v)


def solid(rgb):
    return image_vector(np.broadcast_to(np.array(rgb, dtype=np.float32)[:, None, None], (3, GRID, GRID)))


def save(model, name):
    model.ir_version = 7
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(OUT, name))


def image_model():
    k = 224 // GRID
    nodes = [
        helper.make_node("AveragePool", ["pixel_values"], ["pooled"], kernel_shape=[k, k], strides=[k, k]),
        helper.make_node("Reshape", ["pooled", "flat_shape"], ["flat"]),
        helper.make_node("MatMul", ["flat", "w"], ["image_embeds"]),
    ]
    inits = [numpy_helper.from_array(np.array([1, 3 * GRID * GRID], dtype=np.int64), "flat_shape"),
             numpy_helper.from_array(W_IMAGE, "w")]
    graph = helper.make_graph(nodes, "standin_image",
                              [helper.make_tensor_value_info("pixel_values", TensorProto.FLOAT, [1, 3, 224, 224])],
                              [helper.make_tensor_value_info("image_embeds", TensorProto.FLOAT, [1, DIM])], inits)
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)]), "image.onnx")


def vocabulary():
    """GPT-2's byte symbols, each alone and word-final, then the merged colour words."""
    direct = list(range(ord("!"), ord("~") + 1)) + list(range(0xA1, 0xAD)) + list(range(0xAE, 0x100))
    chars, n = {}, 0
    for b in range(256):
        if b in direct:
            chars[b] = chr(b)
        else:
            chars[b] = chr(256 + n)
            n += 1
    vocab = {}
    for b in range(256):
        vocab[chars[b]] = len(vocab)
    for b in range(256):
        vocab[chars[b] + "</w>"] = len(vocab)
    merges = []
    for word in COLOURS:
        pieces = list(word[:-1]) + [word[-1] + "</w>"]
        while len(pieces) > 1:
            merges.append(pieces[0] + " " + pieces[1])
            pieces = [pieces[0] + pieces[1]] + pieces[2:]
            vocab.setdefault(pieces[0], len(vocab))
    return vocab, merges


def text_model(vocab):
    table = np.random.default_rng(11).standard_normal((ROWS, DIM)).astype(np.float32) * 0.05
    table[49406 % ROWS] = 0  # start and end tokens carry no meaning
    table[49407 % ROWS] = 0
    for word, rgb in COLOURS.items():
        table[vocab[word + "</w>"] % ROWS] = solid(rgb)
    nodes = [
        helper.make_node("Mod", ["input_ids", "rows"], ["row_ids"]),
        helper.make_node("Gather", ["table", "row_ids"], ["rows_out"], axis=0),
        helper.make_node("Cast", ["attention_mask"], ["maskf"], to=TensorProto.FLOAT),
        helper.make_node("Unsqueeze", ["maskf", "last_axis"], ["mask3"]),
        helper.make_node("Mul", ["rows_out", "mask3"], ["masked"]),
        helper.make_node("ReduceSum", ["masked", "seq_axis"], ["summed"], keepdims=0),
        helper.make_node("ReduceSum", ["maskf", "seq_axis"], ["count"], keepdims=1),
        helper.make_node("Div", ["summed", "count"], ["text_embeds"]),
    ]
    inits = [numpy_helper.from_array(np.array([ROWS], dtype=np.int64), "rows"),
             numpy_helper.from_array(table, "table"),
             numpy_helper.from_array(np.array([2], dtype=np.int64), "last_axis"),
             numpy_helper.from_array(np.array([1], dtype=np.int64), "seq_axis")]
    ids = [helper.make_tensor_value_info(n, TensorProto.INT64, [1, 77]) for n in ("input_ids", "attention_mask")]
    graph = helper.make_graph(nodes, "standin_text", ids,
                              [helper.make_tensor_value_info("text_embeds", TensorProto.FLOAT, [1, DIM])], inits)
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)]), "text.onnx")


def main():
    image_model()
    vocab, merges = vocabulary()
    text_model(vocab)
    with open(os.path.join(OUT, "vocab.json"), "w", encoding="utf-8") as f:
        json.dump(vocab, f, ensure_ascii=False)
    with open(os.path.join(OUT, "merges.txt"), "w", encoding="utf-8") as f:
        f.write("#version: stand-in\n" + "\n".join(merges) + "\n")
    tags = list(COLOURS)
    with open(os.path.join(OUT, "tags_meta.json"), "w", encoding="utf-8") as f:
        json.dump({"tags": tags, "prompts": {t: ["a photo of something " + t] for t in tags}, "dim": DIM}, f)
    np.stack([solid(COLOURS[t]) for t in tags]).astype("<f4").tofile(os.path.join(OUT, "tag_embeds_f32le.bin"))
    if len(sys.argv) > 1:  # photos to compare: prints their pairwise similarity
        from PIL import Image
        vecs = {}
        for p in sys.argv[1:]:
            im = Image.open(p).convert("RGB")
            s = min(im.size)
            im = im.crop(((im.width - s) // 2, (im.height - s) // 2, (im.width + s) // 2, (im.height + s) // 2))
            a = np.asarray(im.resize((224, 224)), dtype=np.float32).transpose(2, 0, 1)
            vecs[os.path.basename(p)] = image_vector(a.reshape(3, GRID, 56, GRID, 56).mean(axis=(2, 4)))
        names = list(vecs)
        for i, a in enumerate(names):
            print(a, " ".join("%s=%.3f" % (b, vecs[a] @ vecs[b]) for b in names[i + 1:]))


if __name__ == "__main__":
    main()
