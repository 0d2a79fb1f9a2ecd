"""Plots of a simulation as PNG images, drawn with matplotlib's Agg backend."""
import io
import os

import matplotlib

matplotlib.use("Agg")
import matplotlib.pyplot as plt  # noqa: E402

from printing import msprint  # noqa: E402


def png(m, title, labels, series, night=False):
    fg, bg = ("#EEEEEE", "#212121") if night else ("#212121", "#FFFFFF")
    fig, ax = plt.subplots(figsize=(6, 4), dpi=80, facecolor=bg)
    ax.set_facecolor(bg)
    for label, values in zip(labels, series):
        ax.plot(m.times, values, label=label)
    ax.set_title(title, color=fg)
    ax.set_xlabel("time", color=fg)
    ax.tick_params(colors=fg)
    for spine in ax.spines.values():
        spine.set_color(fg)
    if labels:
        ax.legend(facecolor=bg, labelcolor=fg)
    buffer = io.BytesIO()
    fig.savefig(buffer, format="png", facecolor=bg)
    plt.close(fig)
    return buffer.getvalue()


def plot_states(m, names, start, title, night):
    if not m.has_been_simulated:
        raise ValueError("The model has not been simulated")
    return png(m, title, names, [m.states[:, start + i] for i in range(len(names))], night)


def plot_coords(m, night=False):
    return plot_states(m, list(m.coordinates), 0, "Generalized Coordinates", night)


def plot_speeds(m, night=False):
    return plot_states(m, list(m.speeds), len(m.coordinates), "Generalized Speeds", night)


def plot_sensors(m, night=False):
    if not m.has_been_simulated:
        raise ValueError("The model has not been simulated")
    return [png(m, name, m.sensors[name].labels, output.T, night) for name, output in m.sensor_outputs.items()]


def save_plots(m, directory):
    for name, image in (("coords.png", plot_coords(m)), ("speeds.png", plot_speeds(m))):
        with open(os.path.join(directory, name), "wb") as f:
            f.write(image)
