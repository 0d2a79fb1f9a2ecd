"""The simulation as a CSV table."""
import csv


def columns(m):
    """Header and rows: time, each coordinate, each speed, then each sensor's outputs."""
    header = ["time"] + list(m.coordinates) + list(m.speeds)
    rows = [[time] + list(state) for time, state in zip(m.times, m.states)]
    for name, sensor in m.sensors.items():
        header += sensor.labels
        for row, output in zip(rows, m.sensor_outputs[name]):
            row += list(output)
    return header, rows


def save(m, path):
    if not m.has_been_simulated:
        raise ValueError("The model has not been simulated")
    header, rows = columns(m)
    with open(path, "w", newline="") as f:
        writer = csv.writer(f)
        writer.writerow(header)
        writer.writerows([[repr(float(v)) for v in row] for row in rows])
