#!/usr/bin/env python3
"""
Writes the tiny model files that the stand-ins in stubs/ run (see the top of
org/tensorflow/lite/Interpreter.kt and org/pytorch/LiteNativePeer.kt for the formats), under the
folders and names that ViscuitConfig gives. The table rows follow the vocabularies in
src/main/assets, so the classifiers and NER answer the sentences of the jobs:
ARO "사진 찍어줘" -> 사진촬영 / 찍기; CCOCKPIT climate, weather and schedule sentences.
Run from the project's root: python3 stubs/models/make_models.py
"""
import math
import os
import struct

ROOT = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(ROOT, "..", "..", "src", "main", "assets")


def vocab(path):
    with open(os.path.join(ASSETS, path), encoding="utf-8") as f:
        return [line.rstrip("\n") for line in f]


def write_table(path, width, rows):
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(struct.pack("<i", width))
        for row in rows:
            assert len(row) == width
            f.write(struct.pack("<%df" % width, *row))


def classifier(tokens, width, cues):
    """[CLS] pulls every label down; each cue word pushes its labels up."""
    rows = []
    for token in tokens:
        row = [0.0] * width
        if token == "[CLS]":
            row = [-2.0] * width
        for label in cues.get(token, []):
            row[label] += 4.0
        rows.append(row)
    return rows


KC = vocab("classification_models/KcELECTRA_vocab.txt")
write_table("classification_models/KcELECTRA-small-v2022_modu_multilabelclassification.tflite", 6,
            classifier(KC, 6, {
                # 0 자연감상 1 사진촬영 2 영상촬영 3 메인화면 4 열기 5 찍기
                "자연": [0], "감상": [0], "사진": [1], "영상": [2], "동영상": [2], "메인": [3],
                "화면": [3], "열어": [4], "보여": [4], "찍어": [5], "찍": [5],
            }))
write_table("classification_models/KcELECTRA-base-v2022-modu-multilabel-240719.tflite", 44,
            classifier(KC, 44, {
                # domains 0..20, intentions 21..43 (ClassificationResultAnalyzerForCcockpit.labelNames)
                "날씨": [0], "히터": [1], "에어컨": [2], "송풍": [3], "내비게이션": [5], "열선": [7],
                "라디오": [9], "음악": [10], "전화": [15], "문자": [16], "일정": [17],
                "오늘": [26], "내일": [26], "서울": [28], "부산": [28], "올려": [29], "내려": [30],
                "온도": [31], "꺼": [39], "켜": [40], "틀어": [40], "맞춰": [41],
            }))

# NER: every token is "O" unless it is a cue (labels as in NerResultAnalyzer.labelNames)
O, B_LC, B_DT, I_DT, B_QT, I_QT = 0, 11, 15, 16, 19, 20
KO = vocab("ner_models/KoELECTRA_vocab.txt")
ner_rows = []
for token in KO:
    row = [0.0] * 31
    label = O
    if token in ("서울", "부산"):
        label = B_LC
    elif token in ("오늘", "내일") or token.isdigit():
        label = B_DT
    elif token in ("##월", "##일"):
        label = I_DT
    elif token == "온도":
        label = B_QT
    elif token == "##도" or token.startswith("##") and token[2:].isdigit():
        label = I_QT
    row[label] = 5.0
    ner_rows.append(row)
write_table("ner_models/KoELECTRA_small_v3_modu_ner_hy.tflite", 31, ner_rows)

# TTS: FastSpeech2 gives each symbol id one mel frame of 8 bins; pad, eos, space and punctuation
# are silent. MB-MelGAN turns each frame into 300 samples as a sum of 8 sines weighted by the bins.
SYMBOLS = 1 + 1 + 11 + 19 + 21 + 27 + 1
MELS, HOP, RATE = 8, 300, 24000
mel_rows = []
for k in range(SYMBOLS):
    silent = k < 13 or k == SYMBOLS - 1
    mel_rows.append([0.0 if silent else ((k * (j + 3)) % 7) / 6.0 for j in range(MELS)])
write_table("tts_models/fastspeech2_quant.tflite", MELS, mel_rows)
write_table("tts_models/mbmelgan.tflite", HOP,
            [[0.1 * math.sin(2 * math.pi * 150 * (m + 1) * t / RATE) for t in range(HOP)] for m in range(MELS)])

# wav2vec2: frames of 20 ms; soft sound gives the word delimiter, louder sound ᄋ, loud sound ᅡ
os.makedirs(os.path.join(ROOT, "wav2vec2"), exist_ok=True)
with open(os.path.join(ROOT, "wav2vec2", "wav2vec2-ko-q.ptl"), "w", encoding="utf-8") as f:
    f.write("# frame length in samples, then '<rms> <token id>' (ids index Vocab's table)\n"
            "320\n200 4\n1000 67\n4000 30\n")
